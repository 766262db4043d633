// A small working replacement for Google Play services' token service, written from
// GoogleAccountCredential's call GoogleAuthUtil.getToken(context, accountName, scope): a Robolectric
// shadow that hands out a fixed OAuth token, which the Drive stand-in server accepts.
package stubs.gms;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) {
        return "stand-in-token";
    }
}
