/*
 * Owns the binding to the store service and runs StoreTask requests over it.
 * sendTransactionStateRequest checks the store app, wraps the request in a StoreTask and calls
 * runTask. runTask binds on demand and queues tasks until onServiceConnected supplies the service
 * interface. It then sends each task with a request listener that arms a timeout. Sent tasks stay
 * in pendingTasks until a final response or a timeout calls finishTask, and the service is unbound
 * once that set is empty.
 */
package net.renvifen.hamiapps.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import net.renvifen.hamiapps.sdk.exception.AppNotFoundException;
import net.renvifen.hamiapps.sdk.exception.UpdateRequiredException;
import net.renvifen.hamiapps.sdk.store.ProductDetails;
import net.renvifen.hamiapps.sdk.store.Transaction;
import net.renvifen.hamiapps.sdk.store.TransactionInfo;
import net.renvifen.hamiapps.sdk.store.TransactionResultListener;
import net.renvifen.hamiapps.sdk.util.DeviceUtils;
import net.renvifen.hamiapps.sdk.util.SdkLogger;

public final class StoreServiceConnection implements ServiceConnection {

	static final String TAG = "StoreService";

	/**
	 * Minimum store app version passed to DeviceUtils.checkAppSignature before a purchase intent
	 * is built or a request is sent.
	 */
	private static final int minAmVersion = 13;

	private final String packageName;

	private final int versionCode;

	/**
	 * Synchronized because response runnables on the handler thread read it without holding this
	 * object's lock.
	 */
	final Set pendingTasks = Collections.synchronizedSet(new HashSet());

	/**
	 * Tasks waiting for the connection; drained in order by runTask.
	 */
	private final Queue taskQueue = new LinkedList();

	private final Context context;

	/**
	 * True from a successful bindService until cleanup or disconnect; while it is true and
	 * storeService is still null, new tasks are only queued.
	 */
	private boolean bound;

	private net.renvifen.hamiapps.sdk.store.StoreService storeService;

	Handler handler;

	/**
	 * Wait in milliseconds shared by every request listener; 60000 is 60 seconds.
	 */
	static final int timeoutMillis = 60000;

	public StoreServiceConnection(Context context) {
		this.context = context;
		packageName = this.context.getPackageName();
		versionCode = getVersionCode(context, packageName);
		bound = false;
		// Response and timeout runnables all post to this one looper, so they run one after
		// another, off the caller's thread.
		HandlerThread thread = new HandlerThread("background thread");
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	public static Intent getPurchaseIntent(Context context, String productIdentifier) throws UpdateRequiredException, AppNotFoundException {
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug(TAG, "getPurchaseIntent()");
		}
		// Null input throws IllegalArgumentException; checkAppSignature may then throw the
		// declared AppNotFoundException or UpdateRequiredException before any intent is built.
		if (context == null || productIdentifier == null) {
			throw new IllegalArgumentException();
		}
		DeviceUtils.checkAppSignature(context, minAmVersion);
		String packageName = context.getPackageName();
		int versionCode = getVersionCode(context, context.getPackageName());
		Intent intent = new Intent();
		// An explicit component makes the intent reach only the store app's activity; the quantity
		// is fixed at 1.
		intent.setClassName(Constants.AM_PACKAGE, Constants.AM_STORE_ACTIVITY);
		intent.setAction(Constants.ACTION_IN_APP_PURCHASE);
		intent.putExtra(Constants.EXTRA_SDK_VERSION, Constants.CURRENT_VERSION);
		intent.putExtra(Constants.EXTRA_PACKAGE_NAME, packageName);
		intent.putExtra(Constants.EXTRA_VERSION_CODE, versionCode);
		intent.putExtra(Constants.EXTRA_PRODUCT_IDENTIFIER, productIdentifier);
		int quantity = 1;
		intent.putExtra(Constants.EXTRA_QUANTITY, quantity);
		return intent;
	}

	public static Transaction getTransactionFromBundle(Context context, Bundle extras) {
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug(TAG, "getTransactionFromBundle()");
		}
		if (context == null) {
			throw new IllegalArgumentException();
		}
		Transaction transaction = null;
		// Returns null when extras are null or the transaction identifier is missing or empty; an
		// absent quantity reads as 0 from Bundle.getInt.
		if (extras != null) {
			String transactionIdentifier = extras.getString(Constants.EXTRA_TRANSACTION_IDENTIFIER);
			String productIdentifier = extras.getString(Constants.EXTRA_PRODUCT_IDENTIFIER);
			int quantity = extras.getInt(Constants.EXTRA_QUANTITY);
			String receipt = extras.getString(Constants.EXTRA_RECEIPT);
			String purchaseDate = extras.getString(Constants.EXTRA_DATE);
			String refundDueDate = extras.getString(Constants.EXTRA_REFUND_DUE_DATE);
			if (transactionIdentifier != null && transactionIdentifier.length() > 0) {
				transaction = new Transaction(transactionIdentifier, productIdentifier, quantity, receipt, purchaseDate, refundDueDate);
			}
		}
		return transaction;
	}

	private void cleanupService() {
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug(TAG, "cleanupService()");
		}
		// Acts only while a service interface is held; an unbind failure is logged and swallowed
		// so the fields are still reset.
		if (storeService != null) {
			try {
				context.unbindService(this);
			} catch (Exception e) {
				if (Constants.ERROR_LOG_ENABLED) {
					SdkLogger.logError(TAG, e.toString());
				}
			}
			bound = false;
			storeService = null;
		}
	}

	final synchronized void finishTask(StoreTask task) {
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug(TAG, "finishTask()");
		}
		pendingTasks.remove(task);
		// Unbinds as soon as the last pending task ends; a later request binds again through
		// runTask.
		if (pendingTasks.isEmpty()) {
			cleanupService();
		}
	}

	private static int getVersionCode(Context context, String packageName) {
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug(TAG, "getVersionCode()");
		}
		// Stays -1 when the package manager cannot find the package.
		int versionCode = -1;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Do nothing
		}
		return versionCode;
	}

	private void runTask(StoreTask task) {
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug(TAG, "runTask()");
		}
		// This branch runs when onServiceConnected calls with null, or when the service is already
		// connected; the task joins the queue and the whole queue is drained in order.
		if (task == null || storeService != null) {
			if (task != null) {
				taskQueue.offer(task);
			}
			while (true) {
				StoreTask queuedTask = (StoreTask) taskQueue.poll();
				if (queuedTask == null) {
					break;
				}
				try {
					if (queuedTask.requestType == 1) {
						ProductDetails request = (ProductDetails) queuedTask.request;
						// The task is added to pendingTasks before the remote call, so a fast
						// response already finds it pending.
						pendingTasks.add(queuedTask);
						Bundle options = new Bundle();
						options.putInt(Constants.EXTRA_SDK_VERSION, Constants.CURRENT_VERSION);
						options.putString(Constants.EXTRA_PACKAGE_NAME, packageName);
						options.putInt(Constants.EXTRA_VERSION_CODE, versionCode);
						options.putStringArray(Constants.EXTRA_PRODUCT_IDENTIFIERS, request.getProductIdentifiers());
						// The listener's constructor arms the 60-second timeout before the request
						// goes out.
						storeService.requestProducts(options, new ProductRequestListener(this, queuedTask));
					} else if (queuedTask.requestType == 2) {
						pendingTasks.add(queuedTask);
						Bundle options = new Bundle();
						options.putInt(Constants.EXTRA_SDK_VERSION, Constants.CURRENT_VERSION);
						options.putString(Constants.EXTRA_PACKAGE_NAME, packageName);
						options.putInt(Constants.EXTRA_VERSION_CODE, versionCode);
						storeService.restoreTransactions(options, new RestoreRequestListener(this, queuedTask));
					} else if (queuedTask.requestType == 3) {
						TransactionInfo request = (TransactionInfo) queuedTask.request;
						pendingTasks.add(queuedTask);
						Bundle options = new Bundle();
						options.putInt(Constants.EXTRA_SDK_VERSION, Constants.CURRENT_VERSION);
						options.putString(Constants.EXTRA_PACKAGE_NAME, packageName);
						options.putInt(Constants.EXTRA_VERSION_CODE, versionCode);
						options.putString(Constants.EXTRA_TRANSACTION_IDENTIFIER, request.getTransactionIdentifier());
						options.putString(Constants.EXTRA_RECEIPT, request.getReceipt());
						storeService.requestTransactionState(options, new TransactionStateRequestListener(this, queuedTask));
					}
				} catch (RemoteException e) {
					if (Constants.ERROR_LOG_ENABLED) {
						SdkLogger.logError(TAG, e.toString());
					}
					// A failed remote call reports error 0 to the task's listener and removes the
					// task from pendingTasks.
					queuedTask.listener.onResult(queuedTask.request.getKey(), 0);
					if (queuedTask != null) {
						pendingTasks.remove(queuedTask);
					}
				}
			}
			// If nothing is pending after the drain, for example because every send failed, the
			// service is unbound.
			if (pendingTasks.isEmpty()) {
				cleanupService();
			}
			return;
		}
		// Reached while the service is not connected: binds once and queues the task for
		// onServiceConnected to drain.
		if (!bound) {
			try {
				if (Constants.LIFECYCLE_LOG_ENABLED) {
					SdkLogger.logDebug(TAG, "getStoreServiceIntent()");
				}
				Intent storeServiceIntent = new Intent();
				storeServiceIntent.setClassName(Constants.AM_PACKAGE, Constants.AM_STORE_SERVICE);
				storeServiceIntent.putExtra(Constants.EXTRA_SDK_VERSION, Constants.CURRENT_VERSION);
				// BIND_AUTO_CREATE starts the service if needed; the connection arrives later
				// through onServiceConnected.
				bound = context.bindService(storeServiceIntent, this, Context.BIND_AUTO_CREATE);
				if (bound) {
					taskQueue.offer(task);
				} else {
					if (Constants.ERROR_LOG_ENABLED) {
						SdkLogger.logError(TAG, "bindService() failed");
					}
					// The bind was refused, so the task never enters the queue and its listener
					// gets error 0.
					task.listener.onResult(task.request.getKey(), 0);
				}
			} catch (SecurityException e) {
				if (Constants.ERROR_LOG_ENABLED) {
					SdkLogger.logError(TAG, e.toString());
				}
				// A SecurityException from bindService is reported as error 5.
				task.listener.onResult(task.request.getKey(), 5);
			}
		} else {
			// Binding has started but the service is not connected yet, so the task waits in the
			// queue.
			taskQueue.offer(task);
		}
	}

	/**
	 * Public entry for a transaction-state query. Null arguments throw IllegalArgumentException. A
	 * missing store app reports 2 and an outdated one reports 3 through onResult; otherwise the
	 * task goes to runTask.
	 */
	public final synchronized void sendTransactionStateRequest(TransactionInfo transactionInfo, TransactionResultListener listener) {
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug(TAG, "sendTransactionStateRequest()");
		}
		if (transactionInfo == null || listener == null) {
			throw new IllegalArgumentException();
		}
		try {
			DeviceUtils.checkAppSignature(context, minAmVersion);
			runTask(new StoreTask(transactionInfo, listener));
		} catch (AppNotFoundException e) {
			if (Constants.ERROR_LOG_ENABLED) {
				SdkLogger.logError(TAG, e.toString());
			}
			listener.onResult(transactionInfo.getKey(), 2);
		} catch (UpdateRequiredException e) {
			if (Constants.ERROR_LOG_ENABLED) {
				SdkLogger.logError(TAG, e.toString());
			}
			listener.onResult(transactionInfo.getKey(), 3);
		}
	}

	@Override
	public final synchronized void onServiceConnected(ComponentName className, IBinder service) {
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug(TAG, "onServiceConnected()");
		}
		// The interface must be set before runTask(null), so queued tasks take the send branch
		// instead of binding again.
		storeService = net.renvifen.hamiapps.sdk.store.StoreServiceStub.asInterface(service);
		runTask(null);
	}

	@Override
	public final synchronized void onServiceDisconnected(ComponentName className) {
		if (Constants.LIFECYCLE_LOG_ENABLED) {
			SdkLogger.logDebug(TAG, "onServiceDisconnected()");
		}
		// Pending tasks are left in place; their timeouts still fire on the handler and finish
		// them.
		bound = false;
		storeService = null;
	}
}
