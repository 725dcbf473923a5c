/*
 * A reflection adapter around an OAuth refresher object, registered through Extensions.
 */
package core;

public class OAuthRefresherAdapter extends ExtensionAdapter {
    public OAuthRefresherAdapter(Object target) { super(target); }
}
