// A small working replacement for Google Play services' sign-in screen, written from
// MainActivity.signIn() and handleSignInResult: it gives the result Intent that answers the
// sign-in request with a signed-in account, as play-services-auth's GoogleSignIn reads it.
package stubs.gms;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInStandIn {

    /** The data Intent for onActivityResult(RC_SIGN_IN, RESULT_OK, data): an account for this email. */
    public static Intent result(String email) throws JSONException {
        JSONObject json = new JSONObject().put("id", email).put("email", email).put("obfuscatedIdentifier", email)
                .put("expirationTime", String.valueOf(Long.MAX_VALUE / 1000))
                .put("grantedScopes", new JSONArray().put("https://www.googleapis.com/auth/drive.appdata"));
        // zaa(String) is the library's own reader of a stored account (GoogleSignInAccount's JSON form).
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(json.toString()));
    }
}
