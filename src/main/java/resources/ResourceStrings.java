package resources;

import mn.tridumkey.sign_app_gov.R;

/**
 * String resource ids used outside the app package.
 */
public class ResourceStrings {

    /**
     * This is a resource id, not the text. Resolve it through a Context.
     */
    public static final int SIGNATURE_REQUEST = R.string.signature_request;
}
