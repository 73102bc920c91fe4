/*
 * Validates a hex-encoded data block, verifies its RSA signature over a SHA-256 digest, decrypts
 * it into an XML rule set, and then either reads the rule set's version or runs its root checks
 * against the device. checkDevice and extractVersion share the same front half: null, length and
 * hex-format checks, then verifySignature, then decryptPayload. Only a verified, decrypted payload
 * reaches the XPath helpers. The first 256 hex characters hold the signature, and the rest is both
 * the signed data and the ciphertext. Each has* check pulls its entries through queryTexts or
 * queryPropertyMap, which reparse the payload on every call, and failures are mapped to
 * ResultCodes values instead of being thrown.
 */
package com.cyvevex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PublicKeyFactory;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This utility class is used to check a device
 */
public class RootDetector
{

    // The public key (RSA-1024, X.509 SubjectPublicKeyInfo) used to verify the data block signature, split in four parts
    private static final byte[] publicKeyPart1 = {
            48, -127, -97, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1,
            5, 0, 3, -127, -115, 0, 48, -127, -119, 2, -127, -127};

    /**
     * The parts are joined in order 1 to 4 by verifySignature, giving 28+44+48+42 = 162 bytes for
     * PublicKeyFactory, so changing or reordering any part changes the key that signatures are
     * checked against.
     */
    private static final byte[] publicKeyPart2 = {
            0, -11, 79, 20, 37, -114, 116, 80, 26, -76, -18, -124, 17, -11, -102, 67,
            -106, 78, -29, -42, -53, 28, 27, 18, -41, 123, -110, 25, -113, 103, -20, 32,
            103, 47, 76, 48, 110, -116, -65, -26, 94, -108, 89, 63};

    private static final byte[] publicKeyPart3 = {
            6, 93, -68, -24, 99, 73, -116, 90, 83, 85, -122, 27, -3, 63, 45, -28,
            53, -77, -43, -95, -116, 31, 65, -2, -35, 60, 39, -117, 1, -42, -26, -101,
            55, 89, 116, 38, 43, -121, 36, -65, 70, 52, 76, -3, -11, 111, 28, -47};

    private static final byte[] publicKeyPart4 = {
            114, -48, 71, -98, -106, -112, 91, -128, 33, -73, -86, 70, -76, -26, 52, -116,
            77, 74, -11, -60, -28, 24, -116, -115, 58, 49, -52, 64, 123, 110, 103, -4,
            -74, -49, 34, -123, 69, 2, 3, 1, 0, 1};

    // Placeholder key material: the key used to decrypt the payload, split in four parts
    private static final byte[] decryptKeyPart1 = new byte[8];
    /**
     * The four 8-byte parts are joined in order by decryptPayload into the 32-byte key passed to
     * UtilitiesSDK.decrypt.
     */
    private static final byte[] decryptKeyPart2 = new byte[8];
    private static final byte[] decryptKeyPart3 = new byte[8];
    private static final byte[] decryptKeyPart4 = new byte[8];

    /**
     * This method will check the device.
     * @param dataBlock The data block containing the root detection database
     * @return A CheckResult containing the root detection result code. 0 if no root was detected, an error code otherwise
     */
    public static CheckResult checkDevice(String dataBlock)
    {
    	// With a null context, checkDevice skips only the installed-application check and still
    	// runs every other check.
    	return checkDevice(dataBlock, null);
    }
    
	/**
	 * This method will check the device. The context is needed to check for Root Apps in the database.
	 * If the context is not provided, the aps will not be checked for root.
	 * @param dataBlock The data block containing the root detection database
	 * @param context the current context
	 * @return A CheckResult containing the root detection result code. 0 if no root was detected, an error code otherwise
	 */
    public static CheckResult checkDevice(String dataBlock,Context context)
    {
    	try
    	{
	        if (dataBlock == null)
	            return new CheckResult(ResultCodes.inputNull);
	
	        // The 128 signature bytes take 256 hex characters, so a block of exactly 256
	        // characters passes here with an empty payload part.
	        if(dataBlock.length() < 2 * 128) //128 is the size of the signature
	            return new CheckResult(ResultCodes.inputTooShort);
	
	        // Only uppercase hex digits are accepted: "AB12" passes and "ab12" returns
	        // invalidFormat, before any substring or hex decoding is attempted.
	        if (!dataBlock.matches("[0-9A-F]+"))
	        	return new CheckResult(ResultCodes.invalidFormat);

            // Verification comes before decryption and parsing, so no rule set, including the
            // commands run later by hasSuspiciousCommands, is acted on from a block that fails
            // this check.
            if (!verifySignature(dataBlock))
	            return new CheckResult(ResultCodes.signatureInvalid);
	
	        UtilitiesSDKCryptoResponse response = decryptPayload(dataBlock);
	
	        // A non-zero decrypt return code is reported with the same code as a bad signature.
	        if (response.getReturnCode() != 0)
	        	return new CheckResult(ResultCodes.signatureInvalid);
	
	        String payload = new String(response.getOutputData());

	        // If the version attribute is absent, the string evaluation yields "", so parseInt
	        // throws NumberFormatException, and the generic catch turns that into internalError.
	        int version = Integer.parseInt(queryString(payload,"/RootDetection/@version"));
	
	        // A block with version 8 returns versionTooOld, while version 9 or above goes on to
	        // the device checks.
	        if(version < ResultCodes.minimumVersion)
	            return new CheckResult(ResultCodes.versionTooOld);
	
	        // The checks run in this fixed order, and the first match returns rootDetected, so
	        // later checks, including command execution, are skipped once anything matches.
	        if (hasRootFiles(payload))
	            return new CheckResult(ResultCodes.rootDetected);
	
	        if (hasTestKeys(payload))
	            return new CheckResult(ResultCodes.rootDetected);
	
	        if (hasSuspiciousProperties(payload))
	            return new CheckResult(ResultCodes.rootDetected);
	
	        if (context != null && hasRootApps(payload, context))
	            return new CheckResult(ResultCodes.rootDetected);
	
	        if (hasWritableDirectories(payload))
	            return new CheckResult(ResultCodes.rootDetected);
	
	        if (hasSuspiciousCommands(payload))
	            return new CheckResult(ResultCodes.rootDetected);
	
	        return new CheckResult(ResultCodes.success);
    	}
    	catch(XPathExpressionException e)
    	{
    		// XML parse and query failures on the decrypted payload are reported as
    		// signatureInvalid, with no exception attached.
    		return new CheckResult(ResultCodes.signatureInvalid);
    	}
    	catch(ParserConfigurationException e)
    	{
    		return new CheckResult(ResultCodes.signatureInvalid);
    	}
    	catch(SAXException e)
    	{
    		return new CheckResult(ResultCodes.signatureInvalid);
    	}
    	catch(IOException e)
    	{
    		return new CheckResult(ResultCodes.signatureInvalid);
    	}
    	catch(InterruptedException e)
    	{
    		// Thrown by waitFor in hasSuspiciousCommands; it is reported as internalError with the
    		// exception kept.
    		return new CheckResult(e, ResultCodes.internalError);
    	}
    	catch(Exception e)
    	{
    		// Anything else, such as the NumberFormatException from a missing or non-numeric
    		// version, becomes internalError with the exception available through getException.
    		return new CheckResult(e, ResultCodes.internalError);
    	}
    }

    /**
     * Extracts the version of the data block without checking the device.
     * @param dataBlock The data block containing the root detection database
     * @return A VersionResult containing extracted version.
     */
    public static VersionResult extractVersion(String dataBlock)
    {
    	// Performs the same validation, signature check and decryption as checkDevice, but runs no
    	// device checks.
    	try
    	{
	        if (dataBlock == null)
	            return new VersionResult(ResultCodes.inputNull);
	
	        if(dataBlock.length() < 2 * 128) //128 is the size of the signature
	            return new VersionResult(ResultCodes.inputTooShort);
	
	        if (!dataBlock.matches("[0-9A-F]+"))
	        	return new VersionResult(ResultCodes.invalidFormat);

            if (!verifySignature(dataBlock))
	            return new VersionResult(ResultCodes.signatureInvalid);
	
	        UtilitiesSDKCryptoResponse response = decryptPayload(dataBlock);
	
	        if (response.getReturnCode() != 0)
	        	return new VersionResult(ResultCodes.signatureInvalid);
	
	        String payload = new String(response.getOutputData());

	        // The version stays text and is not compared with minimumVersion, so a missing
	        // attribute gives success with an empty version string.
	        String version = queryString(payload, "/RootDetection/@version");
	
	        return new VersionResult(ResultCodes.success, version);
    	}
    	catch(ParserConfigurationException e)
    	{
    		return new VersionResult(ResultCodes.signatureInvalid);
    	}
    	catch(SAXException e)
    	{
    		return new VersionResult(ResultCodes.signatureInvalid);
    	}
    	catch(IOException e)
    	{
    		return new VersionResult(ResultCodes.signatureInvalid);
    	}
    	catch(Exception e)
    	{
    		// With no XPathExpressionException catch here, a query failure lands in this branch
    		// and returns internalError, whereas checkDevice reports it as signatureInvalid.
    		return new VersionResult(e, ResultCodes.internalError);
    	}
    }

    private static boolean verifySignature(String dataBlock) throws IOException
    {
    	// Hex characters 0 to 255 decode to the 128-byte signature, and the rest to the signed
    	// bytes, which are the same bytes decryptPayload decrypts, so the signature covers the
    	// ciphertext.
    	byte[] bytesToVerify = UtilitiesSDK.hexaToBytes(dataBlock.substring(256));
        byte[] bytesSignature = UtilitiesSDK.hexaToBytes(dataBlock.substring(0,256));

        ArrayList<byte[]> keyPart = new ArrayList<byte[]>();
        keyPart.add(publicKeyPart1);
        keyPart.add(publicKeyPart2);
        keyPart.add(publicKeyPart3);
        keyPart.add(publicKeyPart4);
        byte[] exportedKey = concatBytes(keyPart);


        AsymmetricKeyParameter publicKey = PublicKeyFactory.createKey(exportedKey);

        // init with false puts the signer in verify mode; a mismatch makes verifySignature return
        // false, which callers map to signatureInvalid.
        RSADigestSigner signer = new RSADigestSigner (new SHA256Digest ());
        signer.init (false, publicKey);
        signer.update (bytesToVerify, 0, bytesToVerify.length);

        return  signer.verifySignature (bytesSignature);

    }

    private static UtilitiesSDKCryptoResponse decryptPayload(String dataBlock)
    {
    	byte[] encryptedData = UtilitiesSDK.hexaToBytes(dataBlock.substring(256));
        ArrayList<byte[]> keyPart = new ArrayList<byte[]>();
        keyPart.add(decryptKeyPart1);
        keyPart.add(decryptKeyPart2);
        keyPart.add(decryptKeyPart3);
        keyPart.add(decryptKeyPart4);
        byte[] key = concatBytes(keyPart);

        // The response carries a return code and output data; both callers check the code before
        // reading the data.
        return UtilitiesSDK.decrypt((byte)0x3, (byte)0x3, key, null, encryptedData);
    }

	private static String queryString(String payload, String xpathExpression) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException
	{
		Document doc = parseXml(payload);
		XPath xpath = XPathFactory.newInstance().newXPath();
		XPathExpression expr = xpath.compile(xpathExpression);
		// XPath string conversion of an empty node set gives "", so a missing node or attribute is
		// returned as an empty string rather than null.
		return (String)expr.evaluate(doc, XPathConstants.STRING);
	}

    private static boolean hasRootFiles(String payload) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException
    {
    	List<String> data = queryTexts(payload, "/RootDetection/Android/files/path");
		for(String p : data)
		{
			// The last path segment, with any '*' removed, becomes the file name; for
			// "/a/b/tool.apk" the parent is "/a/b" and the file is "tool.apk".
			String[] split = p.split("\\/");
			String fileName = split[split.length-1].replace("*", "");
			String parentFolder = p.substring(0, p.length()-(fileName.length()+1));

			File parent = new File(parentFolder);
			File child = new File(parent, fileName);
			if(child.exists())
				return true;

			// For .apk names, numbered variants are also tried in the same parent: "tool.apk" also
			// checks "tool-1.apk" through "tool-10.apk".
			if(fileName.endsWith(".apk"))
			{
				for(int i = 1; i <= 10; i++)
				{
					String newName = fileName.replace(".apk", "-" + i + ".apk");
                    File c = new File(parent, newName);
                    if(c.exists())
                        return true;
                }
			}
		}
        return false;
    }

    private static boolean hasTestKeys(String payload) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException
    {
		List<String> data = queryTexts(payload, "/RootDetection/Android/properties/name");
		for(String s : data)
		{
			// Build.TAGS must equal a listed name exactly; a listed name that only appears inside
			// a longer tags string does not match.
			if(Build.TAGS.equals(s))
				return true;
		}
        return false;
    }

    private static boolean hasSuspiciousProperties(String payload) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException
    {
        Map<String, String> properties = queryPropertyMap(payload, "/RootDetection/Android/systemProperties/property");
        for(String key : properties.keySet())
        {
            // An unset property returns null, which never equals the expected value, because
            // queryPropertyMap defaults values to "" and never stores null.
            String value = System.getProperty(key);
            if (properties.get(key).equals(value))
                return true;
        }
        return false;
    }


    private static boolean hasRootApps(String payload, Context context) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException
    {
		List<String> data = queryTexts(payload, "/RootDetection/Android/applications/name");
		// Package names are compared as exact strings against the listed names; any single
		// installed package in the list is enough.
		List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
		for(ApplicationInfo app : apps)
			if (data.contains(app.packageName))
				return true;
        return false;
    }

    private static boolean hasWritableDirectories(String payload) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException
    {
		List<String> paths = queryTexts(payload, "/RootDetection/Android/directories/writable/path");

		// Writable paths are checked first, then readable paths; an existing path that this
		// process can write, or read in the second list, counts as a match.
		for(String p : paths)
		{
			File f = new File(p);
			boolean exists = f.exists();
			boolean writable = f.canWrite();
			if(exists && writable)
				return true;
		}

		paths = queryTexts(payload, "/RootDetection/Android/directories/readable/path");

		for(String p : paths)
		{
			File f = new File(p);
			boolean readable = f.exists() && f.canRead();
			if(readable)
				return true;
		}
        return false;
    }

    private static boolean hasSuspiciousCommands(String payload) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, InterruptedException
    {
        Map<String, String> commands = queryPropertyMap(payload, "/RootDetection/Android/commands/command");
        // Commands run in HashMap iteration order, not document order, and each key is passed to
        // Runtime.exec as a whole command line.
        for(String command : commands.keySet())
        {
            try
            {
                Process p = Runtime.getRuntime().exec(command);
                // waitFor blocks with no timeout until the process exits; the exit status is
                // compared as decimal text, so status 1 matches "1" but not "01".
                p.waitFor();
                String value = Integer.toString(p.exitValue());
                if (commands.get(command).equals(value))
                    return true;

            } catch (IOException e)
            {
                // A command that cannot be started matches nothing: the next command is run.
                continue;
            }
        }
        return false;
    }
	
	private static Document parseXml(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilderFactory db = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = db.newDocumentBuilder();
		// A fresh Document is built from the string on every call, with default factory settings.
		return builder.parse(new InputSource(new StringReader(xml)));
	}
	 	
	private static NodeList queryNodes(String xml, String xpathExpression) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException
	{  
		Document doc = parseXml(xml);
		XPath xpath = XPathFactory.newInstance().newXPath();
		XPathExpression expr = xpath.compile(xpathExpression);
		return (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
	}
	
	/**
	 * Returns the text content of each matched node in document order; no match gives an empty
	 * list.
	 */
	private static List queryTexts(String xml, String xpathExpression) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException
	{
		List result = new ArrayList();
		NodeList nodes = queryNodes(xml, xpathExpression);
		for(int i =0; i < nodes.getLength(); i++)
		{
			Node n = nodes.item(i);
			result.add(n.getTextContent());
		}
		return result;
	}
	
	// Maps the text of the first child element of each node to the text of its last child element
	private static Map queryPropertyMap(String payload, String xpathExpression) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException
	{
		NodeList nodes = queryNodes(payload, xpathExpression);
		Map map = new HashMap();
		for(int i =0; i < nodes.getLength(); i++)
		{
			NodeList children = nodes.item(i).getChildNodes();
			String key = "";
			String value = "";
			boolean first = true;
			for(int ci = 0; ci < children.getLength(); ci++)
			{
				Node child = children.item(ci);
				// Whitespace text nodes between elements are skipped here, so only element
				// children count toward the key and value.
				if(!(child instanceof Element))
					continue;
				
				Element e = (Element)child;
				
				if(first)
				{
					key = e.getTextContent().trim();
					first = false;
				}
				else
				{
					// With three element children, the third one's text becomes the value; with
					// one child, the value stays "".
					value = e.getTextContent().trim();
				}	
			}
			
			// A node with no element children maps "" to "", and a repeated key replaces the value
			// stored by an earlier node.
			map.put(key, value);
		}
		return map;
	}
	
	/**
	 * Sums the lengths first, then copies each array in list order at a running offset; four
	 * 8-byte parts give 32 bytes, at offsets 0, 8, 16 and 24.
	 */
	private static byte[] concatBytes(ArrayList<byte[]> arrays)
	{
		int totalSize = 0;
		for(byte[] a : arrays)
			totalSize+=a.length;
		
		byte[] concat = new byte[totalSize];
		
		int pos = 0;
		for(int i = 0; i < arrays.size();i++)
		{
			System.arraycopy(arrays.get(i), 0, concat, pos, arrays.get(i).length);
			pos += arrays.get(i).length;
		}
		return concat;
	}
}
