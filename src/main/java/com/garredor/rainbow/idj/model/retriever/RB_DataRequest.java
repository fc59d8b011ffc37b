package com.garredor.rainbow.idj.model.retriever;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.model.datatypes.RB_DataType;

import java.net.URLEncoder;
import java.util.Date;
import java.util.TreeMap;

/**
 * Describes one fetch. Its URL doubles as the cache key returned by getID, so the same type and
 * parameters hit the same record.
 */
public class RB_DataRequest {

	private boolean shouldAlwaysUpdateCachedResults;
	private String m_url;
	private TreeMap<String, String> m_Parameters;
	private long _contentLastUpdate;

	private RB_DataType m_DataType;

	public URLSupplyer optionalUrlSupplyer = null;

	public RB_DataRequest() {
		this._contentLastUpdate = 0;
		this.m_DataType = RB_DataType.RB_DataTypeUnknown;
	}

	/**
	 * Adds "?" when absent, then "&key=value" for each parameter in sorted key order, encoding
	 * values but not keys. Base "/list" with {b=x y, a=1} gives "/list?&a=1&b=x+y". A value that
	 * fails to encode is dropped. Without a base URL, the URL stays null.
	 */
	private void appendParametersToURL() {
		if (this.m_url == null) {
			return;
		}
		final StringBuilder url = new StringBuilder();
		if (this.m_Parameters != null
				&& (this.optionalUrlSupplyer == null || this.optionalUrlSupplyer.acceptParametersToBeAddedAfter())) {
			if (!this.m_url.contains("?")) {
				url.append("?");
			}
			for (final String key : this.m_Parameters.keySet()) {
				try {
					url.append("&").append(key).append("=").append(URLEncoder.encode(this.m_Parameters.get(key), "UTF-8"));
				}
				catch (final Exception e) {
				}
			}
		}

		this.m_url = this.m_url + url.toString();
	}

	/**
	 * Builds only when no URL was set before; a supplier takes precedence over the XML
	 * description.
	 */
	private void buildUrlFromTypesAndParams() {

		if (this.m_url == null) {
			// demander à l'applis si elle fourni une URL
			if (this.optionalUrlSupplyer != null) {
				this.m_url = this.optionalUrlSupplyer.supplyURLForDataType(this.m_DataType);
			}
			else {
				if (this.m_DataType.hasXMLDescription()) {
					this.m_url = APIManager.getInstance().getBaseUrlFromXML(this.m_DataType);
				}
			}
			// ajouter ensuite les paramètres à cette url
			this.appendParametersToURL();

		}

	}

	public void configurePushDataRetrievalOfType(final RB_DataType dataType, final TreeMap<String, String> params) {
		this.m_DataType = dataType;
		this.m_Parameters = params;

		this.m_url = SettingsManager.GetInstance().getCurrentSettings().getPushDataRetrievalUrl();

		this.appendParametersToURL();

	}

	private TreeMap<String, String> getParameters() {
		if (this.m_Parameters == null) {
			this.m_Parameters = new TreeMap<String, String>();
		}
		return this.m_Parameters;
	}

	public boolean shouldAlwaysUpdateCachedResults() {
		return this.shouldAlwaysUpdateCachedResults;
	}

	public void alwaysUpdateCachedResults() {
		this.shouldAlwaysUpdateCachedResults = true;
	}

	public RB_DataType getDataType() {
		return this.m_DataType;
	}

	public String getID() {
		return this.getUrl();
	}

	public String getUrl() {
		return this.m_url;
	}

	public boolean hasParameter(final String key) {
		boolean value = false;

		if (this.m_Parameters != null) {
			value = this.m_Parameters.containsKey(key);
		}

		return value;
	}

	public boolean isValid() {
		return this.m_url != null && this.m_url.length() > 0;
	}

	// Cached results older than this timestamp (in seconds) are updated
	public void setContentLastUpdate(final long autoUpdateCacheIfContentIsOlderThan) {
		this._contentLastUpdate = autoUpdateCacheIfContentIsOlderThan;
	}

	/**
	 * This overwrites any earlier alwaysUpdateCachedResults() call, so only these three types end
	 * up always refreshing.
	 */
	public void setDataTypeAndParameters(final RB_DataType p_dataType, final TreeMap<String, String> params) {

		this.m_DataType = p_dataType;
		this.m_Parameters = params;

		if (p_dataType == RB_DataType.RB_DataTypePushRegister || p_dataType == RB_DataType.RB_DataTypeMailSend
				|| p_dataType == RB_DataType.RB_DataTypeRequestCode) {
			this.shouldAlwaysUpdateCachedResults = true;

		}
		else {
			this.shouldAlwaysUpdateCachedResults = false;
		}

		this.buildUrlFromTypesAndParams();

	}

	public void setUrl(final String url) {
		this.m_url = url;
	}

	/**
	 * cacheAge is the record timestamp in seconds since the epoch, and debug builds always
	 * refresh. With a content date set, a record older than that date is refreshed. Otherwise the
	 * limit is 45 minutes: a record stored 3000 s ago exceeds 2700 s and is refreshed.
	 */
	public boolean shouldUpdateCachedResult(final long cacheAge) {
		boolean should_update_result = true;

		if (Tools.isDebugBuild(Constantes.context)) {
			return true;
		}

		if (this._contentLastUpdate > 0) {
			// If the last request key is set we consider it as the last valid request
			// older results are eligible for renewal
			should_update_result = this._contentLastUpdate > cacheAge;
		}
		else {
			final long age_in_seconds = (new Date()).getTime() / 1000 - cacheAge;
			should_update_result = age_in_seconds > Constantes.DATA_VALIDITY_INTERVAL;
		}

		return should_update_result;

	}

	@Override
	public String toString() {
		return this.getClass().getName() + " : " + this.getID();
	}

}
