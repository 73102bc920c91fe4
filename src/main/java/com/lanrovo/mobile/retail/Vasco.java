/*
 * Exposes a one-time-password token to React Native, keeping each token's vectors in secure
 * storage that is bound to a device fingerprint. pluginInitialize must run first: it derives
 * deviceFingerprint, opens storage, resets tokenupdate and moves any vectors left in an older
 * store into a new random token id. Each token lives under three keys: id + "staticVector", id +
 * "dynamicVector" and id + "metadata", a JSON string holding its pin. The generation methods go
 * through isPinVerified, call DigipassSDK with the stored vectors, persist the returned dynamic
 * vector through saveToken and report the outcome through sendResult. Replies reach JavaScript as
 * maps with a numeric "code", where 0 means success, and a "description".
 */
package com.lanrovo.mobile.retail;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.crealogix.com.saib.rib.react.poc.FingerprintCallback;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.innofis.androidfingerprintlib.executer.FingerprintHandler;
import com.innofis.androidfingerprintlib.executer.FingerprintObserver;
import com.cyvevex.digipass.sdk.DigipassSDK;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.GenericResponse;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDK;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKException;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKParams;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDK;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKException;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  Vasco extends ReactContextBaseJavaModule{

    public static String LOG_TAG = "Vasco";
    /**
     * Name of the current secure storage file; every write below reopens it with deviceFingerprint
     * and ITERATION_NUMBER, the same pair given to init.
     */
    public static String SECURE_FILE = "VascoStorageFile-4.25.0";
    private static final String SALT = "TO BE DEFINED BY THE INTEGRATOR, THIS SALT MUST BE AT LEAST 64 CHARACTERS LONG";
    public static int PIN_LENGTH = 4;
    public static int ITERATION_NUMBER = 500;
    /**
     * Module error codes returned in the "code" field, next to the non-zero return codes passed
     * through from the SDK.
     */
    public static int ERR_NOT_FOUND = 404;
    public static int ERR_BAD_ARGUMENTS = 400;
    public static int ERR_EXCEPTION = 500;
    public static int ERR_NOT_IMPLEMENTED = 501;
    public static int ERR_USER_CANCELLED = 412;
    private static final String TAG = "myLogs";
    /**
     * Application context taken in the constructor, used to build the FingerprintHandler.
     */
    Context context;
    /**
     * Created only in getTokenConfiguration, so the "Fingerprint" path of isPinVerified relies on
     * that call having run first.
     */
    private FingerprintHandler fHandler;
    /**
     * Derived in pluginInitialize; it opens the storage and is passed to every DigipassSDK call,
     * so it must be the same between launches for saved tokens to keep working.
     */
    private String deviceFingerprint;
    /**
     * Null until pluginInitialize succeeds; every token method reads or writes through it.
     */
    private SecureStorageSDK storage;
    private TokenUpdate tokenupdate;

    private String storedAction = null;
    private JSONArray storedArgs = null;
    private Callback storedCallbackContext = null;

    private Callback cbContext;

    /**
     * Implementation of the callbacks needed when verifying authentication with the fingerPrintHandler
     */
    FingerprintObserver fingerprintObserver;

    /**
     * Describes a VASCO token
     */
    private class VascoToken {
        private String id;
        private byte[] staticVector;
        private byte[] dynamicVector;

        public VascoToken(String id, byte[] staticVector, byte[] dynamicVector) {
            this.id = id;
            this.staticVector = staticVector;
            this.dynamicVector = dynamicVector;
        }

        public String getTokenId() {
            return id;
        }

        public byte[] getStaticVector() {
            return staticVector;
        }

        public byte[] setStaticVector( byte[] staticVector) {
            this.staticVector = staticVector;
            return this.staticVector;
        }

        public byte[] getDynamicVector() {
            return dynamicVector;
        }

        public byte[] setDynamicVector(byte[] dynamicVector) {
            this.dynamicVector = dynamicVector;
            return this.dynamicVector;
        }
    }

    /**
     * Migration status reported by getTokenConfiguration: isUpdating turns true when
     * pluginInitialize moves vectors from the old store, and newTokenId is the id they were saved
     * under.
     */
    private class TokenUpdate {
        private Boolean isUpdating;
        private String newTokenId;

    }

    /**
     * Creates the module and keeps the application context
     *
     * @param reactContext
     *            {ReactApplicationContext} Reference to the calling context
     */

    Vasco(ReactApplicationContext reactContext){
        super(reactContext);
        // The application context is kept rather than the React context so that it outlives any
        // single activity.
        context = reactContext.getApplicationContext();
    }

    @Override
    public String getName() {
        // Name under which JavaScript reaches this module.
        return "Vasco";
    }


    @ReactMethod
    public void pluginInitialize(final Callback callbackContext) {
        // All outcomes, including failures, are reported through the single callback at the end.
        Log.d(TAG, "pluginInitialize start");
        WritableMap data = new WritableNativeMap();
        try {
            Log.d(TAG, "try start");
            // The device fingerprint is derived from SALT, the current activity and the Android
            // ID, and is then used as the storage password.
            DeviceBindingSDKParams params = new DeviceBindingSDKParams(SALT, getCurrentActivity());
            params.useAndroidId(true);
            deviceFingerprint = DeviceBindingSDK.getFingerprint(params);
            storage = SecureStorageSDK.init(SECURE_FILE, deviceFingerprint, ITERATION_NUMBER, getCurrentActivity());

            // Reset on each initialisation, so isUpdating is true only if this run migrated
            // vectors.
            tokenupdate = new TokenUpdate();
            tokenupdate.isUpdating = false;
            //Check if encrypted data and migrate
            String staticVector = null;
            // Older store: file "storage" opened with the same fingerprint but 300 iterations,
            // which its write below also uses.
            SecureStorageSDK old_storage = SecureStorageSDK.init("storage", deviceFingerprint, 300, this.getCurrentActivity());
            
            Map<String, Object> encrypted_data = old_storage.getAll();

            Log.d(TAG, "for start");
            // The loop only detects whether any key ends with "staticVector"; the value read is
            // always the bare "staticVector" key.
            for (String key : encrypted_data.keySet()) {
                if (key.endsWith("staticVector")) {
                    staticVector = old_storage.getString("staticVector");
                }
            }

            // Migration runs only when the old store held a static vector.
            if (staticVector != null) {   

                String dynamicVector = old_storage.getString("dynamicVector");
                // New id is "tokenId" followed by PIN_LENGTH random digits, e.g. "tokenId0427"; a
                // separate random pin is drawn next.
                String tokenId_tokenUpdate = "tokenId"+generateRandomPin();

                // This pin goes into the token's metadata so the fingerprint path can recover it
                // later through getPin.
                String pin = generateRandomPin();
                this.tokenupdate.newTokenId = tokenId_tokenUpdate;
                this.tokenupdate.isUpdating = true;


                // The old store kept the vectors as hex strings, while the new storage holds raw
                // bytes.
                byte[] dynamicVectorBytes = UtilitiesSDK.hexaToBytes(dynamicVector);
                byte[] staticVectorBytes =  UtilitiesSDK.hexaToBytes(staticVector);

                
                VascoToken token = new VascoToken(tokenId_tokenUpdate, staticVectorBytes, dynamicVectorBytes);

                // The vectors are written first, then the metadata; each call flushes the storage
                // file.
                saveToken(token,dynamicVectorBytes);

                JSONObject dataToStore = new JSONObject();

                dataToStore.put("pin", pin);

                saveTokenMetadata(tokenId_tokenUpdate, dataToStore.toString());

                
                // Removing the old keys and writing the old store back means the next launch finds
                // no static vector and does not migrate again.
                old_storage.remove("staticVector");
                old_storage.remove("dynamicVector");

                // Save changes
                old_storage.write(deviceFingerprint, 300, this.getCurrentActivity());
                
                Log.d(TAG, "success");
      
            }
            
            Log.d(TAG, "success init");
            data.putInt("code", 0);
            data.putString("description", "Success initializing plugin");
        } catch (DeviceBindingSDKException e) {
            Log.e(LOG_TAG, "Initialize error (DEVICE BINDING - " + e.getErrorCode() + "): " + e.getMessage());
            e.printStackTrace();
            data.putInt("code", e.getErrorCode());
            data.putString("description", "Initialize error (DEVICE BINDING): " + e.getMessage());
        } catch (SecureStorageSDKException e) {
            Log.e(LOG_TAG, "Initialize error (SECURE STORAGE - " + e.getErrorCode() + "): " + e.getMessage());
            e.printStackTrace();
            data.putInt("code", e.getErrorCode());
            data.putString("description", "Initialize error (SECURE STORAGE): " + e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
            data.putInt("code", ERR_EXCEPTION);
            data.putString("description", "Initialize error: " + e.getMessage());
        }
        callbackContext.invoke(data);
    }

     /**
     * Generates a random salt
     *
     * @return
     *          A unique salt string
     */
    private String getRandomSalt() {
        SecureRandom random = new SecureRandom();
        byte bytes[] = new byte[64];
        random.nextBytes(bytes);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Base64.getEncoder().encodeToString(bytes);
        } else {
            return android.util.Base64.encodeToString(bytes, 0, 64, android.util.Base64.DEFAULT);
        }
    }

    /**
     * Returns the number of registered tokens and available verification methods
     *
     * @param callbackContext
     *            {ReactContext} Reference to the calling context
     * @throws JSONException
     * @throws SecureStorageSDKException
     */
    @ReactMethod
    public void getTokenConfiguration(final Callback callbackContext, final Callback errorCallback)
            throws JSONException, SecureStorageSDKException {
        // Requires pluginInitialize to have run, since storage and tokenupdate are set there.
        Log.d(TAG, "start getTokenConfiguration");
        WritableMap data = new WritableNativeMap();
        WritableMap methods = new WritableNativeMap();
        WritableMap tokenupdateMap = new WritableNativeMap();
        
        int cont = 0;
        
        // Tokens are counted by keys ending in "dynamicVector", one per saved token; with tokens
        // "A" and "tokenId0427" stored, activeTokens is 2.
        Map<String, Object> encrypted_data = storage.getAll();
        for (String key : encrypted_data.keySet()) {
            if (key.endsWith("dynamicVector")) {
                cont++;
            }
        }

        // A new handler replaces any earlier one on each call; isPinVerified later uses whichever
        // is current.
        fHandler = new FingerprintHandler(context.getApplicationContext(), this.getCurrentActivity());

        // Only getFingerprint and changeAuthMethod depend on sensor availability; the other
        // methods are always reported as supported.
        boolean supported = fHandler.isFingerPrintAvailable();
        methods.putBoolean("getFingerprint", supported);
        methods.putBoolean("changeAuthMethod", supported);
        methods.putBoolean("getResponseOnly", true);
        methods.putBoolean("getResponseFromChallenge", true);
        methods.putBoolean("getSignature", true);
        methods.putBoolean("storageDelete", true);
        tokenupdateMap.putBoolean("isUpdating", this.tokenupdate.isUpdating);
        tokenupdateMap.putString("newTokenId", this.tokenupdate.newTokenId);

        data.putInt("activeTokens", cont);
        data.putMap("supportedMethods", methods);
        data.putMap("tokenUpdate", tokenupdateMap);
        

        callbackContext.invoke(data);

    }

    /**
     * Sets PIN for the token after successful authentication
     *
     * @param tokenId
     *            {String}
     * @param activationVector
     *            {String}
     * @param activationCode
     *            {String}
     * @param activationOTP
     *            {String}
     * @param activationTime
     *            {String}
     * @param authMethod
     *            {String}
     * @param callbackContext
     *            {ReactContext}
     * @throws JSONException
     * @throws SecureStorageSDKException
     */
    @ReactMethod
    public void activateToken(final String tokenId, final String activationVector, final
            String activationCode, final String activationOTP,
                              final String activationTime, final String authMethod,
                              final Callback successCallback,final Callback callbackContext)
            throws JSONException, SecureStorageSDKException {

        Log.d(LOG_TAG, "Token activation");

        // activationTime is used as the initial pin: for "Pin" it becomes the token's pin, while
        // for "Fingerprint" isPinVerified replaces it with the stored pin for tokenId, or with
        // random digits if none is stored.
        final StringBuilder pin = new StringBuilder(activationTime);

        isPinVerified(pin, authMethod, tokenId, new FingerprintCallback() {
            @Override
            public Void call(boolean result) throws JSONException, SecureStorageSDKException {
                // If the process was completed successfully:
                if (result) {
                    String pinStr = pin.toString();

                    Log.d(LOG_TAG, "result=" + result);
                    // Offline activation binds the new token to deviceFingerprint; the null
                    // arguments are optional inputs left unset.
                    ActivationResponse response = DigipassSDK.activateOfflineWithFingerprint(activationVector, activationCode,
                            activationOTP, null, null, pinStr, deviceFingerprint, null);
                    // Vectors and pin are stored only on return code 0, and the pin in metadata is
                    // what a later fingerprint unlock hands to the SDK.
                    if (response.getReturnCode() == 0) {
                        VascoToken token = new VascoToken(tokenId, response.getStaticVector(), response.getDynamicVector());
                        saveToken(token,response.getDynamicVector());
                        JSONObject data = new JSONObject();
                        data.put("pin", pinStr);
                        saveTokenMetadata(tokenId, data.toString());
                        
                    }
                    // Both success and SDK failure go to successCallback, with the return code in
                    // "code"; only a failed verification reaches callbackContext.
                    sendResult(response, "activateToken", successCallback);
                } else {
                    // Reached when the fingerprint was rejected or no sensor was available.
                    WritableMap data = new WritableNativeMap();
                    data.putInt("code", ERR_USER_CANCELLED);
                    data.putString("description", "Verification method not valid");
                    callbackContext.invoke(data);
                }
                return null;
            }
        });




    }

    /**
     * Deletes a token from storage
     *
     * @param tokenId
     *            {String}
     * @param callbackContext
     *            {ReactContext}
     * @throws JSONException
     * @throws SecureStorageSDKException
     */
    @ReactMethod
    public void deactivateToken(final String tokenId, final Callback successCallback,  final Callback callbackContext)
            throws JSONException, SecureStorageSDKException {
        // A token counts as existing only when both of its vector keys are present.
        VascoToken token = getToken(tokenId);
        WritableMap data = new WritableNativeMap();
        if (token != null) {
            // All three keys for the token are removed and then flushed in a single write.
            storage.remove(tokenId + "staticVector");
            storage.remove(tokenId + "dynamicVector");
            storage.remove(tokenId + "metadata");
            storage.write(deviceFingerprint, ITERATION_NUMBER, this.getCurrentActivity());
            data.putInt("code", 0);
            data.putString("description", "Token " + tokenId + " deactivated.");
            successCallback.invoke(data);
        } else {
            data.putInt("code", ERR_NOT_FOUND);
            data.putString("description", "Token " + tokenId + " does not exist.");
            callbackContext.invoke(data);
        }
    }

    /**
     * Generates the derivation code using the stored vectors
     *
     * @param tokenId
     * @param pin
     *            {String}
     * @param authMethod
     *            {String}
     * @param callbackContext
     *            {ReactContext}
     * @throws JSONException
     * @throws SecureStorageSDKException
     */
    @ReactMethod
    public void getDerivationCode(final String tokenId, final String pin,
            final String authMethod,
            final Callback successCallback, final Callback callbackContext) 
            throws JSONException, SecureStorageSDKException {

        // The pin is wrapped in a StringBuilder because isPinVerified may overwrite it in place
        // with the stored pin.
        final StringBuilder pinString = new StringBuilder(pin);

        isPinVerified(pinString, authMethod, tokenId, new FingerprintCallback() {
            @Override
            public Void call(boolean result) throws JSONException, SecureStorageSDKException {
                // If the process was completed successfully:
                if (result) {
                    String pinStr = pinString.toString();
                    VascoToken token = getToken(tokenId);
                    if (token != null) {
                        // Uses the vectors read just now; the SDK returns an updated dynamic
                        // vector.
                        GenerateDerivationCodeResponse response = DigipassSDK.generateDerivationCode(token.staticVector,
                                token.dynamicVector, pinStr, 0L, 1, deviceFingerprint, null);
                        // Saving the returned dynamic vector keeps storage in step with the vector
                        // the next generation call will read.
                        saveToken(token, response.getDynamicVector());
                        sendResult(response, "getDerivationCode", successCallback);
                    } else {
                        WritableMap data = new WritableNativeMap();
                        data.putInt("code", ERR_NOT_FOUND);
                        data.putString("description", "Token " + tokenId + " does not exist.");
                        callbackContext.invoke(data);
                    }
                } else {
                    WritableMap data = new WritableNativeMap();
                    data.putInt("code", ERR_USER_CANCELLED);
                    data.putString("description", "Verification method not valid");
                    callbackContext.invoke(data);
                }
                return null;
            }
        });
    }

    /**
     * Generates the response code using the stored vectors
     *
     * @param tokenId
     * @param authMethod
     *            {String}
     * @param callbackContext
     *            {ReactContext}
     * @throws JSONException
     * @throws SecureStorageSDKException
     */
    @ReactMethod
    public void getResponseOnly(final String tokenId, final String pin, final String authMethod,
            final Callback successCallback,  final Callback callbackContext)
            throws JSONException, SecureStorageSDKException {

        // Same flow as getDerivationCode, but it produces a plain response through
        // generateResponseOnly.
        final StringBuilder pinString = new StringBuilder(pin);
        isPinVerified(pinString, authMethod, tokenId, new FingerprintCallback() {
            @Override
            public Void call(boolean result) throws JSONException, SecureStorageSDKException {
                // If the process was completed successfully:
                if (result) {
                    String pinStr = pinString.toString();
                    VascoToken token = getToken(tokenId);
                    if (token != null) {
                        // getToken returned fresh vectors from storage, so this call uses the
                        // state left by the previous saveToken.
                        GenerationResponse response = DigipassSDK.generateResponseOnly(token.getStaticVector(),
                        token.getDynamicVector(), pinStr, 0L, 1, deviceFingerprint);
                        saveToken(token, response.getDynamicVector());

                        sendResult(response, "getResponseOnly", successCallback);
                    } else {
                        WritableMap data = new WritableNativeMap();
                        data.putInt("code", ERR_NOT_FOUND);
                        data.putString("description", "Token " + tokenId + " does not exist.");
                        callbackContext.invoke(data);
                    }
                } else {
                    WritableMap data = new WritableNativeMap();
                    data.putInt("code", ERR_USER_CANCELLED);
                    data.putString("description", "Verification method not valid");
                    callbackContext.invoke(data);
                }
                return null;
            }
        });
    }

    /**
     * Generates the response code using the stored vectors and a module as challenge
     * @param tokenId
     * @param modulus
     *            {String}
     * @param authMethod
     *            {String}
     * @param callbackContext
     *            {ReactContext}
     * @throws JSONException
     * @throws SecureStorageSDKException
     */
    @ReactMethod
    public void getResponseFromChallenge(final String tokenId, final String pin,
            final String modulus, final String authMethod,
            final Callback successCallback,  final Callback callbackContext)
            throws JSONException, SecureStorageSDKException {

        // Same flow as getResponseOnly, with the modulus passed to the SDK as the challenge.
        final StringBuilder pinString = new StringBuilder(pin);
        isPinVerified(pinString, authMethod, tokenId, new FingerprintCallback() {
            @Override
            public Void call(boolean result) throws JSONException, SecureStorageSDKException {
                // If the process was completed successfully:
                if (result) {
                    String pinStr = pinString.toString();
                    VascoToken token = getToken(tokenId);
                    if (token != null) {
                        GenerationResponse response = DigipassSDK.generateResponseFromChallenge(token.getStaticVector(),
                        token.getDynamicVector(), modulus, pinStr, 0L, 2, deviceFingerprint);
                        // The dynamic vector returned by this call replaces the stored one.
                        saveToken(token, response.getDynamicVector());

                        sendResult(response, "getResponseFromChallenge", successCallback);
                    } else {
                        WritableMap data = new WritableNativeMap();
                        data.putInt("code", ERR_NOT_FOUND);
                        data.putString("description", "Token " + tokenId + " does not exist.");
                        callbackContext.invoke(data);
                    }
                } else {
                    WritableMap data = new WritableNativeMap();
                    data.putInt("code", ERR_USER_CANCELLED);
                    data.putString("description", "Verification method not valid");
                    callbackContext.invoke(data);
                }
                return null;
            }
        });
    }

    /**
     * Generates the signature using the stored vectors
     * @param tokenId
     * {String}
     * @param pin
     *            {String}
     * @param authMethod
     *            {String}
     * @param fields
     *            {String[]}
     * @param callbackContext
     *            {ReactContext}
     * @throws JSONException
     * @throws SecureStorageSDKException
     */
    @ReactMethod
    public void getSignature(final String tokenId, final String pin, final String authMethod,
            final String[] fields, final Callback successCallback, final Callback callbackContext)
            throws JSONException, SecureStorageSDKException {
        // Same flow, signing the given fields array with the token's vectors.
        final StringBuilder pinString = new StringBuilder(pin);
        isPinVerified(pinString, authMethod, tokenId, new FingerprintCallback() {
            @Override
            public Void call(boolean result) throws JSONException, SecureStorageSDKException {
                // If the process was completed successfully:
                if (result) {
                    String pinStr = pinString.toString();
                    VascoToken token = getToken(tokenId);
                    if (token != null) {
                        // The fields are passed to the SDK as they came from JavaScript, in that
                        // order.
                        GenerationResponse response = DigipassSDK.generateSignature(token.getStaticVector(),
                        token.getDynamicVector(), fields, pinStr, 0L, 3, deviceFingerprint);
                        saveToken(token, response.getDynamicVector());

                        sendResult(response, "getSignature", successCallback);
                    } else {
                        WritableMap data = new WritableNativeMap();
                        data.putInt("code", ERR_NOT_FOUND);
                        data.putString("description", "Token " + tokenId + " does not exist.");
                        callbackContext.invoke(data);
                    }
                } else {
                    WritableMap data = new WritableNativeMap();
                    data.putInt("code", ERR_USER_CANCELLED);
                    data.putString("description", "Verification method not valid");
                    callbackContext.invoke(data);
                }
                return null;
            }
        });
    }

    /**
     * Reports that the user fingerprint is not available on this platform.
     *
     * @param callbackContext
     *            {ReactContext}
     *
     * @throws JSONException
     */
    @ReactMethod
    public void getFingerprint(final Callback callbackContext, final Callback successCallback)
            throws JSONException {

        // Always replies with ERR_NOT_IMPLEMENTED on the first callback, whatever
        // getTokenConfiguration reported for the sensor.
        WritableMap data = new WritableNativeMap();
        data.putInt("code", ERR_NOT_IMPLEMENTED);
        data.putString("description", "User fingerprint not available on this platform.");
        callbackContext.invoke(data);
    }

    /**
     *  Changes current authentication method
     *  @param tokenId
     *  {String}
     *  @param pin
     *  {String}
     *  @param authMethod
     *  {String}
     *  @param callbackContext
     *  {ReactContext}
     *  @throws JSONException
     *  @throws SecureStorageSDKException
     */
    @ReactMethod
    public void changeAuthMethod(final String tokenId, final String pin, final String authMethod,
            final Callback successCallback, final Callback callbackContext)
            throws JSONException, SecureStorageSDKException {

        VascoToken token = getToken(tokenId);
        // Proceeds only when the token exists and at least one of its vectors is non-empty.
        if (token != null && (token.dynamicVector.length != 0 || token.staticVector.length != 0)) {

            final StringBuilder pinString = new StringBuilder(pin);
            String pinStr = pinString.toString();
            // Computed from the pin passed in, before any fingerprint check; the "Fingerprint"
            // branch saves and reports this response only after the sensor accepts.
            final GenerationResponse response = DigipassSDK.generateResponseOnly(token.getStaticVector(),
                    token.getDynamicVector(), pinStr, 0L, 1, deviceFingerprint);

            // The comparison is case-sensitive; any other value, including "Pin", takes the else
            // branch.
            if (authMethod.equals("Fingerprint")) {
                isPinVerified(pinString, authMethod, tokenId, new FingerprintCallback() {
                    @Override
                    public Void call(boolean result) throws JSONException, SecureStorageSDKException {
                        // If the process was completed successfully:
                        if (result) {
                            saveToken(token, response.getDynamicVector());
                            sendResult(response, "changeAuthMethod", successCallback);
                        } else {
                            WritableMap data = new WritableNativeMap();
                            data.putInt("code", ERR_USER_CANCELLED);
                            data.putString("description", "Verification method not valid");
                            callbackContext.invoke(data);
                        }
                        return null;
                    }
                });

            } else {
                // The else branch computes a second response from the same vectors and pin, and
                // saves and reports that one instead of the first.
                String pinString2 = pinString.toString();
                GenerationResponse response2 = DigipassSDK.generateResponseOnly(token.getStaticVector(),
                token.getDynamicVector(), pinString2, 0L, 1, deviceFingerprint);
                saveToken(token, response2.getDynamicVector());

                sendResult(response2, "changeAuthMethod", successCallback);
            }
        } else {
            WritableMap data = new WritableNativeMap();
            data.putInt("code", ERR_NOT_FOUND);
            data.putString("description", "Token not found");
            callbackContext.invoke(data);
        }
    }

    /**
     *  Changes the token password from the current PIN to the new PIN
     * @param tokenId
     *  {String}
     * @param pin
     *  {String}
     * @param newPin
     *  {String}
     * @param callbackContext
     *            {ReactContext}
     * @throws JSONException
     * @throws SecureStorageSDKException
     */

    @ReactMethod
    public void resetTokenPin(final String tokenId, final String pin, final String newPin,
            final Callback successCallback, final Callback callbackContext)
            throws JSONException, SecureStorageSDKException {

        // No verification step: the current pin is checked by the SDK itself when it changes the
        // password.
        VascoToken token = getToken(tokenId);
        if (token != null) {
            GenericResponse response = DigipassSDK.changePasswordWithFingerprint(token.getStaticVector(),
                    token.getDynamicVector(), pin, newPin, deviceFingerprint);
            // On success both the dynamic vector and the stored pin are updated, so a later
            // fingerprint unlock supplies newPin.
            if (response.getReturnCode() == 0) {
                saveToken(token, response.getDynamicVector());
                JSONObject data = new JSONObject();
                data.put("pin", newPin);
                saveTokenMetadata(tokenId, data.toString());
            }
            sendResult(response, "resetTokenPin", successCallback);
        } else {
            WritableMap data = new WritableNativeMap();
            data.putInt("code", ERR_NOT_FOUND);
            data.putString("description", "Token " + tokenId + " does not exist.");
            callbackContext.invoke(data);
        }
    }

    /**
     * Resets current storage
     *
     * @param callbackContext
     *            {ReactContext}
     * @throws JSONException
     * @throws SecureStorageSDKException
     */
    @ReactMethod
    public void storageDelete(final Callback successCallback, final Callback callbackContext)
            throws JSONException, SecureStorageSDKException {
        // Removes every key in the storage, so every token and its metadata goes at once; the
        // removals are flushed by one write.
        Map<String, Object> encrypted_data = storage.getAll();
        for (String key : encrypted_data.keySet())
            storage.remove(key);
        storage.write(deviceFingerprint, ITERATION_NUMBER, this.getCurrentActivity());
        WritableMap data = new WritableNativeMap();
        data.putInt("code", 0);
        data.putString("description", "Success deleting storage");
        Log.d(LOG_TAG, "Storage delete success");
        // Always reports success unless an exception is thrown out of the method.
        successCallback.invoke(data);
    }

    /**
     * Checks for the pin verification on both cases
     *
     * @param pin
     * @param authMethod
     * @param tokenId
     * @param fingerprintCallback
     * @throws SecureStorageSDKException
     * @throws JSONException
     */
    private void isPinVerified(final StringBuilder pin, final String authMethod, final String tokenId, final FingerprintCallback fingerprintCallback)
            throws SecureStorageSDKException, JSONException {


        // Only "Pin" and "Fingerprint" are handled; any other authMethod reaches neither branch
        // and no callback runs.
        if (authMethod.equals("Pin")) {

            // For "Pin" the pin is left as given and the outcome is reported as successful at
            // once, since the SDK call checks the pin itself.
            fingerprintCallback.setResult(true);

            fingerprintCallback.call();



        } else if (authMethod.equals("Fingerprint")) {

            fingerprintObserver = new FingerprintObserver() {
                @Override
                public void isValidated(boolean result) {
                    // The observer removes itself first, so later sensor events do not rerun this
                    // request.
                    fHandler.removeObserver(fingerprintObserver);
                    try {
                        String storedPin = getPin(tokenId);
                        // The StringBuilder is shared with the caller, so the pin is replaced in
                        // place: if a stored pin of "4821" exists, the caller reads "4821" instead
                        // of what it passed.
                        pin.setLength(0);
                        if (storedPin == null) {
                            // Without metadata a random PIN_LENGTH-digit pin is used; during
                            // activation this random value becomes the new token's pin and is
                            // stored.
                            pin.append(generateRandomPin());
                        } else {
                            pin.append(storedPin);
                        }

                        fingerprintCallback.setResult(result);
                        fingerprintCallback.call();

                    } catch (SecureStorageSDKException e) {
                        Log.e(LOG_TAG, e.getMessage());
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, e.getMessage());
                    }
                }
            };

            // Relies on fHandler from getTokenConfiguration; validation runs asynchronously and
            // the result arrives in isValidated.
            if (fHandler.isFingerPrintAvailable()) {
                fHandler.addObserver(fingerprintObserver);
                fHandler.startFingerPrintValidation();
            } else {
                // No sensor: the callback receives false, which the callers report as
                // ERR_USER_CANCELLED.
                fingerprintCallback.setResult(false);
                fingerprintCallback.call();
                
            }
        }

    }

    

    /**
     * Sends the result of a {GenericResponse} to the callback
     *
     * @param response
     * @param action
     * @param callbackContext
     */
    @ReactMethod
    public void sendResult(GenericResponse response, String action, Callback callbackContext)
            throws JSONException {
        WritableMap data = new WritableNativeMap();
        // On success the description carries the value JavaScript needs: the response for a
        // GenerationResponse, the derivation code for a GenerateDerivationCodeResponse, and
        // otherwise the return code, i.e. "0".
        if (response.getReturnCode() == 0) {
            data.putInt("code", 0);
            if (response instanceof GenerationResponse) {
                data.putString("description", ""+((GenerationResponse) response).getResponse());
            } else if (response instanceof GenerateDerivationCodeResponse) {
                data.putString("description", ""+((GenerateDerivationCodeResponse) response).getDerivationCode());
            } else {
                data.putString("description", ""+response.getReturnCode());
            }
            Log.d(LOG_TAG, action + " success");
            callbackContext.invoke(data);
        } else {
            // On failure "code" holds the SDK return code and the description combines the action
            // name with the SDK's message for that code.
            String error = action + " error: " + DigipassSDK.getMessageForReturnCode(response.getReturnCode());
            Log.d(LOG_TAG, error);
            data.putInt("code", response.getReturnCode());
            data.putString("description", error);
            callbackContext.invoke(data);
        }
    }

    /**
     * Retrieves token vectors from storage
     *
     * @param tokenId
     * @throws SecureStorageSDKException
     */
    @ReactMethod
    public VascoToken getToken(String tokenId) throws SecureStorageSDKException {
        // Returns null when either vector is missing, which callers report as ERR_NOT_FOUND.
        byte[] staticVector = storage.getBytes(tokenId + "staticVector");
        byte[] dynamicVector = storage.getBytes(tokenId + "dynamicVector");
        if (staticVector != null && dynamicVector != null) {
            return new VascoToken(tokenId, staticVector, dynamicVector);
        } else
            return null;
    }

    @ReactMethod
    public String getPin(String tokenId) {
        // Metadata is JSON such as {"pin":"4821"}; a missing key, bad JSON or any other exception
        // yields null.
        try {
            String json = storage.getString(tokenId + "metadata");
            if (json != null) {
                JSONObject metadata = new JSONObject(json);
                return metadata.getString("pin");
            }
        } catch (Exception e) {
            // Data does not exist
        }
        return null;
    }

    /**
     * Stores the token in the {VascoToken} format
     *
     * @param dynamicVector
     *            {byte[]}
     */
    @ReactMethod
    public void saveToken(VascoToken token, byte[] dynamicVector) throws SecureStorageSDKException {
        // The static vector comes from the token, but the dynamic vector from the argument, so
        // callers pass the newly returned vector while the token object keeps its old one.
        storage.putBytes(token.getTokenId() + "staticVector", token.getStaticVector());
        storage.putBytes(token.getTokenId() + "dynamicVector", dynamicVector);
        // Each save flushes the storage file, using the same fingerprint and iteration count as
        // init so it can be reopened.
        storage.write(deviceFingerprint, ITERATION_NUMBER, this.getCurrentActivity());
    }

    /**
     * Store metadata in plain text
     *
     * @param tokenId
     * @param metadata
     * @throws SecureStorageSDKException
     */
    @ReactMethod
    public void saveTokenMetadata(String tokenId, String metadata) throws SecureStorageSDKException {
        // Stored as a string under tokenId + "metadata", replacing any earlier metadata for that
        // token.
        storage.putString(tokenId + "metadata", metadata);
        storage.write(deviceFingerprint, ITERATION_NUMBER, this.getCurrentActivity());
    }

    /**
     * Generates a random transaction code of the length specified by PIN_LENGTH
     *
     * @return Random code
     */
    @ReactMethod
    public String generateRandomPin() {
        // Builds PIN_LENGTH digits, each from SecureRandom.nextInt(10); as a string it keeps
        // leading zeros, e.g. "0427".
        SecureRandom ran = new SecureRandom();
        String code = "";
        for (int i = 0; i < PIN_LENGTH; i++) {
            code += "0123456789".charAt(ran.nextInt(10));
        }
        return code;
    }

    /**
     * Emulates the slice function defined in javascript
     * @param args
     * @param start
     * @param end
     * @return String []
     */
    @ReactMethod
    public String[] slice(JSONArray args, int start, int end) throws JSONException {
        // The result has end - start slots, so end < start throws; entries that are null, or past
        // the end of args (isNull is true there), stay null: slice(["a",null,"c"],1,3) gives
        // [null,"c"].
        String [] s = new String[end - start];

        for (int i = start; i < end; i++) {
            if (!args.isNull(i))
                s[i - start] = args.getString(i);
        }

        return s;
    }
}
