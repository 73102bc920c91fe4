/*
 * Exercises the Vasco module under Robolectric, each test starting from a module made by
 * ExampleHost.startModules and initialized with pluginInitialize. Every reply from the ok and err
 * callbacks lands in one list, and answer() insists on exactly one entry per call, so each module
 * call must be followed by an answer() before the next. Fingerprint checks are driven through
 * Robolectric's FingerprintManager shadow: sensorPresent sets the hardware and the enrolled
 * prints, and finger accepts or rejects the pending authentication and then runs the main looper
 * so the reply arrives.
 */
package com.lanrovo.mobile.retail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDK;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKParams;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDK;
import com.facebook.react.bridge.Callback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Each job of the Vasco module, run as React Native runs it: from the package, after pluginInitialize. */
@RunWith(RobolectricTestRunner.class)
public class VascoTest {
    /**
     * Sixteen bytes of hex, valid as an activation vector; the migration test stores it as the
     * legacy static vector and twice over as the legacy dynamic vector.
     */
    private static final String VECTOR = "00112233445566778899AABBCCDDEEFF";

    private final List<String> answers = new ArrayList<>();
    /**
     * args[0] is the module's JSON text, so entries read ok or err followed by that JSON.
     */
    private final Callback ok = args -> answers.add("ok " + args[0]);
    private final Callback err = args -> answers.add("err " + args[0]);
    /**
     * Shadow of the application's FingerprintManager; the tests steer the module's fingerprint
     * checks through it.
     */
    private final ShadowFingerprintManager sensor = Shadow.extract(
            RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    private Vasco vasco;
    private JSONObject answer;

    @Before
    public void start() throws Exception {
        vasco = startVasco();
    }

    private Vasco startVasco() throws Exception {
        // A new instance reads the same persisted storage as earlier instances in the same test.
        Vasco module = (Vasco) ExampleHost.startModules().get(0);
        module.pluginInitialize(ok);
        assertEquals("ok 0", answer());
        return module;
    }

    /** The one answer since the last look: the callback that got it ("ok" or "err") and its code. */
    private String answer() throws Exception {
        // Exactly one reply is required, so a call that answers twice, or one still waiting for a
        // finger, fails here.
        assertEquals(1, answers.size());
        String text = answers.remove(0);
        answer = new JSONObject(text.substring(text.indexOf(' ') + 1));
        // Keeps the parsed JSON for description() and returns a string such as ok -4203, with
        // optInt giving 0 when code is missing. SDK codes such as -4200 and -4203 arrive on ok,
        // while the module's own 404, 412 and 501 arrive on err.
        return text.substring(0, text.indexOf(' ')) + " " + answer.optInt("code");
    }

    private String description() throws Exception {
        return answer.getString("description");
    }

    private void activate(String tokenId, String pin) throws Exception {
        // The same vector and code for every token: their codes differ only by what is computed over.
        vasco.activateToken(tokenId, VECTOR, "123456", "000000", pin, "Pin", ok, err);
        assertEquals("ok 0", answer());
    }

    private JSONObject configuration() throws Exception {
        vasco.getTokenConfiguration(ok, err);
        assertEquals("ok 0", answer());
        return answer;
    }

    private void sensorPresent(boolean present) throws Exception {
        // Presence means both hardware and an enrolled print; the configuration is read after the
        // change and must answer ok 0.
        sensor.setIsHardwareDetected(present);
        sensor.setDefaultFingerprints(present ? 1 : 0);
        configuration();
    }

    private void finger(boolean accepted) {
        if (accepted) {
            sensor.authenticationSucceeds();
        } else {
            sensor.authenticationFails();
        }
        // Runs what the shadow posted to the main looper, so the reply is in answers before the
        // test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pluginInitializeMigratesTheLegacyToken() throws Exception {
        // SALT is private, so it is read by reflection to build the device fingerprint from the
        // Android ID.
        Field salt = Vasco.class.getDeclaredField("SALT");
        salt.setAccessible(true);
        DeviceBindingSDKParams params = new DeviceBindingSDKParams((String) salt.get(null),
                RuntimeEnvironment.getApplication());
        params.useAndroidId(true);
        String fingerprint = DeviceBindingSDK.getFingerprint(params);
        // Writes the two legacy vectors into the storage named storage, keyed by that fingerprint,
        // where the next instance's pluginInitialize is expected to find them.
        SecureStorageSDK old = SecureStorageSDK.init("storage", fingerprint, 300, RuntimeEnvironment.getApplication());
        old.putString("staticVector", VECTOR);
        old.putString("dynamicVector", VECTOR + VECTOR);
        old.write(fingerprint, 300, RuntimeEnvironment.getApplication());

        // A fresh instance, so its pluginInitialize meets the legacy entries just written.
        vasco = startVasco();

        JSONObject configuration = configuration();
        // The legacy token becomes one active token marked as updating, with a new id of tokenId
        // and four digits, and the legacy storage is left empty.
        assertEquals(1, configuration.getInt("activeTokens"));
        JSONObject update = configuration.getJSONObject("tokenUpdate");
        assertTrue(update.getBoolean("isUpdating"));
        assertTrue(update.getString("newTokenId").matches("tokenId[0-9]{4}"));
        assertTrue(SecureStorageSDK.init("storage", fingerprint, 300, RuntimeEnvironment.getApplication())
                .getAll().isEmpty());
    }

    @Test
    public void getTokenConfigurationCountsTokensAndFollowsTheSensor() throws Exception {
        JSONObject configuration = configuration();
        // A fresh module: no tokens, no sensor and therefore no fingerprint method, and nothing
        // being updated.
        assertEquals(0, configuration.getInt("activeTokens"));
        assertEquals(false, configuration.getJSONObject("supportedMethods").getBoolean("getFingerprint"));
        assertEquals(false, configuration.getJSONObject("tokenUpdate").getBoolean("isUpdating"));

        activate("tokenA", "1234");
        activate("tokenB", "5678");
        // With a sensor present, both fingerprint and changing the method are offered, and the
        // count includes each activated token.
        sensorPresent(true);
        configuration = configuration();
        assertEquals(2, configuration.getInt("activeTokens"));
        assertEquals(true, configuration.getJSONObject("supportedMethods").getBoolean("getFingerprint"));
        assertEquals(true, configuration.getJSONObject("supportedMethods").getBoolean("changeAuthMethod"));
    }

    @Test
    public void activateTokenWithPinUsesTheActivationTimeAsPin() throws Exception {
        activate("tokenA", "1234");
        vasco.getResponseOnly("tokenA", "1234", "Pin", ok, err);
        assertEquals("ok 0", answer());

        // A non-hex vector gives the SDK's -4200 on ok, and nothing is stored, so tokenB is then
        // unknown.
        vasco.activateToken("tokenB", "not hex", "code", "000000", "1234", "Pin", ok, err);
        assertEquals("ok -4200", answer());
        vasco.getResponseOnly("tokenB", "1234", "Pin", ok, err);
        assertEquals("err 404", answer());
    }

    @Test
    public void activateTokenWithFingerprintUsesTheStoredOrARandomPin() throws Exception {
        sensorPresent(true);
        activate("tokenA", "1234");
        // Reactivating tokenA by fingerprint with an empty PIN keeps 1234 working, so the stored
        // PIN is reused.
        vasco.activateToken("tokenA", VECTOR, "code", "000000", "", "Fingerprint", ok, err);
        finger(true);
        assertEquals("ok 0", answer());
        vasco.getResponseOnly("tokenA", "1234", "Pin", ok, err);
        assertEquals("ok 0", answer());

        // A new token activated by fingerprint gets no PIN from the test, yet a later fingerprint
        // request succeeds.
        vasco.activateToken("tokenB", VECTOR, "code", "000000", "", "Fingerprint", ok, err);
        finger(true);
        assertEquals("ok 0", answer());
        vasco.getResponseOnly("tokenB", "", "Fingerprint", ok, err);
        finger(true);
        assertEquals("ok 0", answer());

        vasco.activateToken("tokenC", VECTOR, "code", "000000", "", "Fingerprint", ok, err);
        finger(false);
        assertEquals("err 412", answer());
        sensorPresent(false);
        // Without a sensor, the fingerprint method answers 412 at once, with no finger step.
        vasco.activateToken("tokenC", VECTOR, "code", "000000", "", "Fingerprint", ok, err);
        assertEquals("err 412", answer());
    }

    @Test
    public void deactivateTokenRemovesIt() throws Exception {
        activate("tokenA", "1234");
        vasco.deactivateToken("tokenA", ok, err);
        assertEquals("ok 0", answer());
        assertEquals(0, configuration().getInt("activeTokens"));
        // Deactivating a token that is already gone answers 404.
        vasco.deactivateToken("tokenA", ok, err);
        assertEquals("err 404", answer());
    }

    @Test
    public void getDerivationCodeChangesFromCallToCall() throws Exception {
        activate("tokenA", "1234");
        vasco.getDerivationCode("tokenA", "1234", "Pin", ok, err);
        assertEquals("ok 0", answer());
        String first = description();
        vasco.getDerivationCode("tokenA", "1234", "Pin", ok, err);
        assertEquals("ok 0", answer());
        // Each code advances the token's counter, so two calls with the same PIN give different
        // codes.
        assertNotEquals(first, description());
    }

    @Test
    public void getResponseOnlyGivesANewOneTimeCodeEachCall() throws Exception {
        activate("tokenA", "1234");
        vasco.getResponseOnly("tokenA", "1234", "Pin", ok, err);
        assertEquals("ok 0", answer());
        String first = description();
        vasco.getResponseOnly("tokenA", "1234", "Pin", ok, err);
        assertEquals("ok 0", answer());
        assertTrue(description().matches("[0-9]{8}"));
        assertNotEquals(first, description());
    }

    @Test
    public void getResponseFromChallengeDependsOnTheChallenge() throws Exception {
        activate("tokenA", "1234");
        activate("tokenB", "1234");
        // Both tokens share the vector and the activation code, so they start identical; only the
        // challenge differs between the two requests.
        vasco.getResponseFromChallenge("tokenA", "1234", "11111111", "Pin", ok, err);
        assertEquals("ok 0", answer());
        String first = description();
        vasco.getResponseFromChallenge("tokenB", "1234", "22222222", "Pin", ok, err);
        assertEquals("ok 0", answer());
        assertNotEquals(first, description());
    }

    @Test
    public void getSignatureDependsOnTheFields() throws Exception {
        activate("tokenA", "1234");
        activate("tokenB", "1234");
        // Again identical tokens; the two field sets differ only in the last character of the
        // second field.
        vasco.getSignature("tokenA", "1234", "Pin", new String[] {"SA0380000000608010167519", "1500.00"}, ok, err);
        assertEquals("ok 0", answer());
        String first = description();
        vasco.getSignature("tokenB", "1234", "Pin", new String[] {"SA0380000000608010167519", "1500.01"}, ok, err);
        assertEquals("ok 0", answer());
        assertNotEquals(first, description());
    }

    @Test
    public void aWrongPinGivesTheSdkErrorAndTheTokenStillWorks() throws Exception {
        activate("tokenA", "1234");
        // A wrong PIN is an SDK error: -4203 on ok, with the description prefixed by the module
        // method's name. The token itself stays usable.
        vasco.getResponseOnly("tokenA", "9999", "Pin", ok, err);
        assertEquals("ok -4203", answer());
        assertEquals("getResponseOnly error: The password or the device fingerprint is wrong", description());
        vasco.getResponseFromChallenge("tokenA", "9999", "11111111", "Pin", ok, err);
        assertEquals("ok -4203", answer());
        vasco.getSignature("tokenA", "9999", "Pin", new String[] {"field"}, ok, err);
        assertEquals("ok -4203", answer());
        vasco.getDerivationCode("tokenA", "9999", "Pin", ok, err);
        assertEquals("ok -4203", answer());
        vasco.changeAuthMethod("tokenA", "9999", "Pin", ok, err);
        assertEquals("ok -4203", answer());
        vasco.resetTokenPin("tokenA", "9999", "5678", ok, err);
        assertEquals("ok -4203", answer());
        vasco.getResponseOnly("tokenA", "1234", "Pin", ok, err);
        assertEquals("ok 0", answer());
    }

    @Test
    public void anUnknownTokenAnswers404() throws Exception {
        // Each token method answers 404 on err for an id it does not hold.
        vasco.getResponseOnly("unknown", "1234", "Pin", ok, err);
        assertEquals("err 404", answer());
        vasco.getResponseFromChallenge("unknown", "1234", "11111111", "Pin", ok, err);
        assertEquals("err 404", answer());
        vasco.getSignature("unknown", "1234", "Pin", new String[] {"field"}, ok, err);
        assertEquals("err 404", answer());
        vasco.getDerivationCode("unknown", "1234", "Pin", ok, err);
        assertEquals("err 404", answer());
        vasco.changeAuthMethod("unknown", "1234", "Pin", ok, err);
        assertEquals("err 404", answer());
        vasco.resetTokenPin("unknown", "1234", "5678", ok, err);
        assertEquals("err 404", answer());
    }

    @Test
    public void aFailedVerificationAnswers412() throws Exception {
        activate("tokenA", "1234");
        // With no sensor, each fingerprint request answers 412 before any code is made.
        sensorPresent(false);
        vasco.getResponseOnly("tokenA", "", "Fingerprint", ok, err);
        assertEquals("err 412", answer());
        vasco.getResponseFromChallenge("tokenA", "", "11111111", "Fingerprint", ok, err);
        assertEquals("err 412", answer());
        vasco.getSignature("tokenA", "", "Fingerprint", new String[] {"field"}, ok, err);
        assertEquals("err 412", answer());
        vasco.getDerivationCode("tokenA", "", "Fingerprint", ok, err);
        assertEquals("err 412", answer());
    }

    @Test
    public void getFingerprintIsNotAvailable() throws Exception {
        // The callbacks are passed err first, and 501 is expected on err.
        vasco.getFingerprint(err, ok);
        assertEquals("err 501", answer());
    }

    @Test
    public void changeAuthMethodToPinOrFingerprint() throws Exception {
        activate("tokenA", "1234");
        // Switching to Pin needs no finger; switching to Fingerprint succeeds only once the finger
        // is accepted.
        vasco.changeAuthMethod("tokenA", "1234", "Pin", ok, err);
        assertEquals("ok 0", answer());

        sensorPresent(true);
        vasco.changeAuthMethod("tokenA", "1234", "Fingerprint", ok, err);
        finger(true);
        assertEquals("ok 0", answer());
        vasco.changeAuthMethod("tokenA", "1234", "Fingerprint", ok, err);
        finger(false);
        assertEquals("err 412", answer());
    }

    @Test
    public void resetTokenPinReplacesThePin() throws Exception {
        activate("tokenA", "1234");
        vasco.resetTokenPin("tokenA", "1234", "5678", ok, err);
        assertEquals("ok 0", answer());
        // After the reset, the old PIN is wrong to the SDK and only the new one works.
        vasco.getResponseOnly("tokenA", "1234", "Pin", ok, err);
        assertEquals("ok -4203", answer());
        vasco.getResponseOnly("tokenA", "5678", "Pin", ok, err);
        assertEquals("ok 0", answer());
    }

    @Test
    public void storageDeleteLeavesNoTokenForANewInstanceEither() throws Exception {
        activate("tokenA", "1234");
        // storageDelete removes tokens from this instance and from storage, since a new instance
        // finds none.
        vasco.storageDelete(ok, err);
        assertEquals("ok 0", answer());
        assertEquals(0, configuration().getInt("activeTokens"));
        vasco = startVasco();
        assertEquals(0, configuration().getInt("activeTokens"));
    }

    @Test
    public void aTokenPersistsForANewInstance() throws Exception {
        activate("tokenA", "1234");
        // A new instance reads tokenA back from storage and can use it with the same PIN.
        vasco = startVasco();
        vasco.getResponseOnly("tokenA", "1234", "Pin", ok, err);
        assertEquals("ok 0", answer());
    }
}
