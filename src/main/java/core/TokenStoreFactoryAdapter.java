/*
 * A reflection adapter around a token store factory object set through Extensions.
 */
package core;

public class TokenStoreFactoryAdapter extends ExtensionAdapter {
    public TokenStoreFactoryAdapter(Object target) { super(target); }
}
