/*
 * Checks RootDetector.checkDevice and extractVersion on blocks signed by DataBlocks, most of them
 * version-9 payloads whose Android element holds one kind of check at a time. Paths are made
 * inside a temporary folder so the test decides whether something exists, and a JVM system
 * property set by the test is expected to trip the system-property check. Each kind of damaged
 * block is matched to the one result code it must give from both calls.
 */
package com.cyvevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.os.Build;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RootDetectorTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Robolectric's application; its own package is an installed app that the applications check
     * can find.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearProperty() {
        // The property set in eachCheckDetectsRoot would otherwise stay for the rest of the run
        // and change what later system-property checks see.
        System.clearProperty("rootdetector.test");
    }

    /** A payload of the given version whose Android element holds the given checks. */
    private static String block(String version, String android) throws Exception {
        return DataBlocks.block("<RootDetection version=\"" + version + "\"><Android>" + android
                + "</Android></RootDetection>");
    }

    private int check(String android) throws Exception {
        return RootDetector.checkDevice(block("9", android), context).getCode();
    }

    @Test
    public void aPayloadThatMatchesNothingSucceeds() throws Exception {
        String missing = folder.getRoot() + "/missing";
        // Each check is given something absent: the system property is expected to be 1 but is
        // unset, and the command true exits 0 while its code asks for 1.
        assertEquals(ResultCodes.success, check(
                "<files><path>" + missing + "/su</path><path>" + missing + "/x.apk</path></files>"
                + "<properties><name>no-such-tags</name></properties>"
                + "<systemProperties><property><name>rootdetector.test</name><value>1</value></property></systemProperties>"
                + "<applications><name>no.such.app</name></applications>"
                + "<directories><writable><path>" + missing + "</path></writable>"
                + "<readable><path>" + missing + "</path></readable></directories>"
                + "<commands><command><name>true</name><code>1</code></command></commands>"));
    }

    @Test
    public void eachCheckDetectsRoot() throws Exception {
        File file = folder.newFile("su");
        assertEquals(ResultCodes.rootDetected, check("<files><path>" + file + "</path></files>"));
        // Only Superuser-3.apk exists, yet the next assertion names Superuser.apk and still
        // expects rootDetected, so this path check matches more than the exact file name.
        folder.newFile("Superuser-3.apk");
        assertEquals(ResultCodes.rootDetected, check("<files><path>" + folder.getRoot() + "/Superuser.apk</path></files>"));
        // Build.TAGS itself is the name, so the properties check finds it in Robolectric's build
        // values, whereas no-such-tags above is not found.
        assertEquals(ResultCodes.rootDetected, check("<properties><name>" + Build.TAGS + "</name></properties>"));
        System.setProperty("rootdetector.test", "on");
        assertEquals(ResultCodes.rootDetected, check(
                "<systemProperties><property><name>rootdetector.test</name><value>on</value></property></systemProperties>"));
        // A fresh folder in the temporary folder is both writable and readable by the test
        // process, so each directory check below matches it.
        File directory = folder.newFolder("xbin");
        assertEquals(ResultCodes.rootDetected, check("<directories><writable><path>" + directory + "</path></writable></directories>"));
        assertEquals(ResultCodes.rootDetected, check("<directories><readable><path>" + directory + "</path></readable></directories>"));
        // The su, busybox and magisk paths do not exist; false exits 1, which equals its code, so
        // at least this last command makes the result rootDetected.
        assertEquals(ResultCodes.rootDetected, check("<commands>"
                + "<command><name>/no/such/su</name><code>0</code></command>"
                + "<command><name>/no/such/busybox</name><code>0</code></command>"
                + "<command><name>/no/such/magisk</name><code>0</code></command>"
                + "<command><name>false</name><code>1</code></command></commands>"));
    }

    @Test
    public void installedAppsAreCheckedOnlyWithAContext() throws Exception {
        String block = block("9", "<applications><name>" + context.getPackageName() + "</name></applications>");
        assertEquals(ResultCodes.rootDetected, RootDetector.checkDevice(block, context).getCode());
        // Without a Context the applications check is not made, so the same block passes.
        assertEquals(ResultCodes.success, RootDetector.checkDevice(block).getCode());
    }

    @Test
    public void badBlocksAreRefusedByBothCalls() throws Exception {
        String good = block("9", "");
        // Swaps only the first hex digit, so the text stays well-formed hex but the signature no
        // longer verifies.
        String tampered = (good.charAt(0) == 'A' ? "B" : "A") + good.substring(1);
        // Correctly signed, but its 15-byte payload is not a whole AES block; the expected code is
        // still signatureInvalid.
        String undecryptable = DataBlocks.block(new byte[15]);
        // DataBlocks writes uppercase hex, so the lowercase copy is invalidFormat, as is the copy
        // with the non-hex G.
        String[] blocks = {null, "ABCDEF", good.toLowerCase(), good.replace('A', 'G'), tampered, undecryptable};
        int[] codes = {ResultCodes.inputNull, ResultCodes.inputTooShort, ResultCodes.invalidFormat,
                ResultCodes.invalidFormat, ResultCodes.signatureInvalid, ResultCodes.signatureInvalid};
        for (int i = 0; i < blocks.length; i++) {
            assertEquals(codes[i], RootDetector.checkDevice(blocks[i], context).getCode());
            assertEquals(codes[i], RootDetector.extractVersion(blocks[i]).getCode());
        }
    }

    @Test
    public void theVersionIsCheckedAndExtracted() throws Exception {
        assertEquals(ResultCodes.versionTooOld, RootDetector.checkDevice(block("8", ""), context).getCode());
        // A root element without a version attribute is answered internalError, with the exception
        // carried in the result.
        CheckResult missing = RootDetector.checkDevice(DataBlocks.block("<RootDetection/>"), context);
        assertEquals(ResultCodes.internalError, missing.getCode());
        assertNotNull(missing.getException());
        VersionResult version = RootDetector.extractVersion(block("12", ""));
        assertEquals(ResultCodes.success, version.getCode());
        assertEquals("12", version.getVersion());
    }
}
