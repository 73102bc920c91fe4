package com.cyvevex;

/**
 * The object answered by extractVersion function. It extends CheckResult object by adding the Root Detection Version.
 **/
public class VersionResult extends CheckResult
{

	private String version;

	public VersionResult(int code)
	{
		super(code);
	}

	public VersionResult(Exception e, int code)
	{
		super(e,code);
	}

	/**
	 * Only this constructor sets a version; results built by the other two return null from
	 * getVersion.
	 */
	public VersionResult(int code, String version)
	{
		super(code);
		this.version = version;
	}

	/**
	 * @return the root detection version.
	 */
	public String getVersion()
	{
		return version;
	}
}
