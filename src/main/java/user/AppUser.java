package user;

/**
 * The app's user: held by the application, read by no screen of this part.
 */
public class AppUser {
}
