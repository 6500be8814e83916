/*
 * Reacts to the resource loader finishing. On success it copies the loader's device list into
 * PayBase and creates the NFC task from the loader's NFC adapter; on failure nothing changes.
 */
package com.rennemex.jfpalpay_v2_ui.core;

/**
 * 资源加载文件回调监听，加载成功后获取设备列表并创建NFC任务
 */
class LoadResultListener implements SdkResourceLoader.LoadCompleteListener {
	
	final PayBase payBase;
	
	LoadResultListener(PayBase payBase) {
		this.payBase = payBase;
	}

	@Override
	public void onHasComplete(final boolean success, final String result) {
		if (success) {	
			payBase.modeLists = payBase.loadSDKResTask.getDevices();
			// The null check keeps an existing task if loading completes more than once.
			if (payBase.nfcSwingCardTask == null) {
				payBase.nfcSwingCardTask = new NfcSwingCardTask( payBase._context, payBase.loadSDKResTask.getNfcDevice());
			}
		}
	}
}
