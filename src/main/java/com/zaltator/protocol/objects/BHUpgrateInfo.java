/*
 * Holds a list of upgrade entries, each a plain set of public string fields plus a flag marking
 * that upgrade as mandatory.
 */
package com.zaltator.protocol.objects;

import java.util.List;

/**
 * 升级信息
 *
 */
public class BHUpgrateInfo {
	public List<BHUpgradeItem> UpgradeTable;

	/**
	 * As an inner, non-static class, each item needs an enclosing BHUpgrateInfo instance to be
	 * created.
	 */
	public class BHUpgradeItem {
		public String Version;
		public String Build;
		public String DeviceType;
		public String FileName;
		public String FileSize;
		public String DeviceSubType;
		public String UpdateDate;
		public String UpdateContent;
		public String FileURL;
		public boolean UpdateMandatory;
	}
}
