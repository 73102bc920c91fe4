/*
 * Works as a harness rather than a test: nothing is asserted and results are printed. startModules
 * builds the package's modules as React Native would, and the calls test turns each line of its
 * file into a reflective call to a @ReactMethod of that name on the named module, with arguments
 * built from the method's parameter types.
 */
package com.lanrovo.mobile.retail;

import android.app.Activity;

import com.cyvevex.RootDetector;
import com.cyvevex.VersionResult;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays React Native's part: starts the app's modules and runs the calls file named by -Dcalls, one
 * call a line ("Module.method" and a JSON array of its arguments), printing what each Callback and
 * Promise receives; and runs RootDetector on the data block file named by -Dblock.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** The modules of the app's package, on a context whose current Activity is a started one. */
    static List<NativeModule> startModules() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // onHostResume with a set-up Activity gives the context a current Activity that module
        // code can look up.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        return new SecurityPackage().createNativeModules(context);
    }

    @Test
    public void calls() throws Exception {
        List<NativeModule> modules = startModules();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // The text before the first space is Module.method; a line with no space makes indexOf
            // give -1 and substring throw.
            String call = line.substring(0, line.indexOf(' '));
            JSONArray args = new JSONArray(line.substring(call.length()));
            String[] names = call.split("\\.");
            // get() throws when no module or method matches; methods are found by name alone, so
            // among overloads the first one getMethods returns is used.
            NativeModule module = modules.stream().filter(m -> m.getName().equals(names[0])).findFirst().get();
            Method method = Arrays.stream(module.getClass().getMethods())
                    .filter(m -> m.getName().equals(names[1]) && m.isAnnotationPresent(ReactMethod.class))
                    .findFirst().get();
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Callbacks follow the JSON arguments, so they are numbered from 1: with six JSON
                // values, parameter 6 prints as callback 1 and parameter 7 as callback 2.
                String label = call + " callback " + (i - args.length() + 1);
                if (types[i] == Callback.class) {
                    values[i] = (Callback) answer -> System.out.println(label + ": " + Arrays.toString(answer));
                } else if (types[i] == Promise.class) {
                    values[i] = (Promise) answer -> System.out.println(call + " resolved: " + answer);
                } else if (types[i] == String[].class) {
                    JSONArray array = args.getJSONArray(i);
                    String[] strings = new String[array.length()];
                    for (int j = 0; j < strings.length; j++) {
                        strings[j] = array.getString(j);
                    }
                    values[i] = strings;
                } else {
                    // Every other parameter takes the JSON value at the same index as a string, so
                    // the JSON array must list values in parameter order.
                    values[i] = args.getString(i);
                }
            }
            try {
                method.invoke(module, values);
            } catch (InvocationTargetException e) {
                System.out.println(call + " threw " + e.getCause());
            }
        }
    }

    @Test
    public void rootDetection() throws Exception {
        // Trimmed so a trailing newline in the file does not reach the hex parser.
        String block = Files.readString(Paths.get(System.getProperty("block"))).trim();
        System.out.println("checkDevice: " + RootDetector.checkDevice(block, RuntimeEnvironment.getApplication()).getCode());
        VersionResult version = RootDetector.extractVersion(block);
        System.out.println("extractVersion: " + version.getCode() + ", version " + version.getVersion());
    }
}
