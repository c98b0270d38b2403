// Stand-in for China Mobile's MM billing SDK: the callbacks it makes to the game.
package mm.purchasesdk;

import java.util.HashMap;

@SuppressWarnings("rawtypes")
public interface OnPurchaseListener {
	void onBillingFinish(int code, HashMap result);

	void onInitFinish(int code);

	void onAfterApply();

	void onAfterDownload();

	void onBeforeApply();

	void onBeforeDownload();

	void onQueryFinish(int code, HashMap result);

	void onUnsubscribeFinish(int code);
}
