/*
 * Keeps one process-wide registry of per-SKU state, with an enabled flag and a purchased flag.
 * Records compare and hash by sku alone, so a set can hold only one record per SKU.
 */
package com.alradex.telltale;

import java.util.HashSet;
import java.util.Set;

public class SkuInfo {
	
	public String sku;
	public boolean enabled;
	public boolean purchased;
	
	public SkuInfo() {
		sku = null;
		enabled = purchased = false;
	}
	
	@Override
	public boolean equals(Object other)
	{
		boolean ret;
		
		if(this == other) ret = true;
		else if ( ! (other instanceof SkuInfo) ) ret = false;
		else {
			SkuInfo skuother = (SkuInfo)other;
			// Both equals and hashCode dereference sku, so a record must have a non-null sku
			// before it is compared or stored.
			ret = this.sku.equals(skuother.sku);
		}
		
		return ret;
	}
	
	public int hashCode()
	{
		return sku.hashCode();
	}
	
	static public void AddSkuInfo(SkuInfo skuinfo) {
		// HashSet.add keeps an existing equal element, so removing first makes the new object's
		// flags replace the old ones.
		SkuInfos.remove(skuinfo);
		SkuInfos.add(skuinfo);
	}
	
	static public SkuInfo GetSkuInfo(String sku) {
		SkuInfo ret = null;
		for(SkuInfo skuinfo : SkuInfos) {
			if(skuinfo.sku.equals(sku)) {
				ret = skuinfo;
				break;
			}
		}
		
		// On a miss, the new record is returned but not added; callers must pass it to AddSkuInfo
		// to keep it.
		if(ret == null) {			
			ret = new SkuInfo();
			ret.sku = sku;
			ret.enabled = false;
			ret.purchased = false;
		}
		return ret;
	}
	
	static public Set<SkuInfo> SkuInfos = new HashSet<SkuInfo>();
};
