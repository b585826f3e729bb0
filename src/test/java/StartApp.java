/*
 * Launches the main tab screen against the test shop server with a signed-in member. It prints the
 * app name, the server address and every visible text inside the fragment container, one text per
 * line.
 */
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.gzerp.R;
import com.qianseit.westore.activity.common.MainTabFragmentActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import support.ShopTest;

/**
 * Starts the app as a user meets it: the shop server stand-in with member 1 signed in, then the
 * launcher, and prints what its first screen shows. Run by the README's start command only.
 */
public class StartApp extends ShopTest {

    @Test
    public void start() {
        MainTabFragmentActivity home = launch(MainTabFragmentActivity.class,
                MainTabFragmentActivity.createIntent(RuntimeEnvironment.getApplication()));
        System.out.println("\n==== " + home.getString(R.string.app_name) + " (shop server at " + server.url() + ")");
        show(home.findViewById(R.id.agent_fragment_container), "");
        System.out.println("====\n");
    }

    /**
     * Walks the tree depth-first: a hidden view skips its whole subtree, and a text view prints
     * its non-empty text.
     */
    private static void show(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        // Adapter views are printed from their adapter instead of their children. Each item is
        // bound fresh with no convert view and its texts are joined by ' | ', so items scrolled
        // out of sight still appear. The adapter must be a ListAdapter, or the cast throws.
        if (view instanceof AdapterView) {
            ListAdapter adapter = (ListAdapter) ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                System.out.println(indent + "- " + String.join(" | ", texts(adapter.getView(i, null, (ViewGroup) view))));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
