/*
 * Holds a module's name, numeric version and the type and location of the data source it came
 * from, all read from that source's "module.properties" entry by createFromDataSource.
 * getDataSource rebuilds the source from the saved type and location whenever none exists or the
 * last one was closed. toJson reports the same four facts, with the version as dotted text.
 */
package unnamed;

import java.util.Hashtable;

final public class ModuleData {


	String name;



	int[] version;




	int dsType;



	String dsLoc;




	DataSource dataSource;




	ModuleData() {
	}





	/**
	 * Joins the version components with dots, so {1, 2, 10} becomes "1.2.10".
	 */
	public final String getVersionString() {
		final StringBuffer buf=new StringBuffer();
		for (int i=0;i<version.length;i++) {
			if (i>0) buf.append(".");
			buf.append(version[i]);
		}
		return buf.toString();
	}





	// Reopens the data source when there is none yet or the previous one was closed.
	public final DataSource getDataSource() {
		if (dataSource==null || dataSource.isClosed()) dataSource=DataSource.create(dsType,dsLoc);
		return dataSource;
	}





	/**
	 * Only tells whether a source was ever built here, not whether it is still open; getDataSource
	 * handles the closed case.
	 */
	public final boolean hasDataSource() {
		return dataSource!=null;
	}





	public final Value toJson() {
		final Value obj=Value.newArray();
		obj.addPair("name",name);
		obj.addPair("version",getVersionString());
		obj.append(Value.pairWith("dsType",Value.fromInt(dsType)));
		obj.addPair("dsLoc",dsLoc);
		return obj;
	}





	public final int compareVersion(final int[] v) {
		return MiscUtils.compareVersions(version,v);
	}





	/**
	 * Returns null, after logging, when the source has no "module.properties" stream. The stream
	 * is closed in the finally block even if reading the properties throws.
	 */
	public final static ModuleData createFromDataSource(final DataSource ds) {
		DataReader in=null;
		try {
			in=ds.openStream("module.properties");
			if (in!=null) {
				final ModuleData data=new ModuleData();
				final Hashtable props=MiscUtils.readProperties(in,true);
				data.name=(String)props.get("Module-Name");
				final String version=(String)props.get("Module-Version");
				data.version=MiscUtils.parseVersion(version);
				data.dsType=ds.getType();
				data.dsLoc=ds.getLocation();
				return data;
			}
		} finally {
			MiscUtils.closeQuietly(in);
		}
		Logger.logLine("ModuleData.createFromDataSource: Could not load module properties");
		return null;
	}


}
