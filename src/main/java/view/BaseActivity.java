/*
 * Abstract base for the app's activities that adds a static billing-key accessor on top of
 * DrawerActivity.
 */
package view;

/**
 * The base of the app's activities, below the drawer.
 */
public abstract class BaseActivity extends DrawerActivity {

    /**
     * The billing key is not part of this project: none is made here, and nothing is verified
     * with it.
     */
    public static String getPublicKey() {
        return "";
    }
}
