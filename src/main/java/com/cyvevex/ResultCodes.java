package com.cyvevex;

/**
 * All results codes available for checkDevice and extractVersion calls
 */
public interface ResultCodes
{
    /**
     * The call succeeds
     */
    public static final int success = 0;

    /**
     * Indicates that the root detection cannot occur due to an internal error within the root detector.
     */
    public static final int internalError = -4600;

    /**
     * Indicates that the device matched one of the checks of the payload (files, properties, systemProperties, applications, directories, commands)
     */
    public static final int rootDetected = -4601;

    /**
     * Indicates that the dataBlock is null
     */
    public static final int inputNull = -4602;

    /**
     * Indicates that the dataBlock is too short
     */
    public static final int inputTooShort = -4603;

    /**
     * Indicates that the dataBlock is bad formed
     */
    public static final int invalidFormat = -4604;

    /**
     * Indicates that the signature is wrong, or that the payload cannot be decrypted or parsed
     */
    public static final int signatureInvalid = -4605;

    /**
     * Indicates that the version of the data block is lower than the required one
     */
    public static final int versionTooOld = -4606;

    /**
     * Minimum version required to run the check device call
     */
    public static final int minimumVersion = 9;

    /**
     * The version of the SDK
     */
    public static final String sdkVersion = "4.5.0";
}
