// Stand-in for com.allenliu.versionchecklib.v2.AllenVersionChecker (CheckVersionLib; no registry serves it).
// Entry point: downloadOnly(UIData) gives the builder that asks, downloads the APK and opens the installer.
package com.allenliu.versionchecklib.v2;

import com.allenliu.versionchecklib.v2.builder.DownloadBuilder;
import com.allenliu.versionchecklib.v2.builder.UIData;

public class AllenVersionChecker {

	private static final AllenVersionChecker instancia = new AllenVersionChecker();

	public static AllenVersionChecker getInstance() {
		return instancia;
	}

	public DownloadBuilder downloadOnly(UIData datos) {
		return new DownloadBuilder(datos);
	}
}
