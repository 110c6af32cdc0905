/*
 * Writes one Account's settings into the preferences held by its AccountManager, as keys prefixed
 * with the account's uuid, through a single Editor that run commits at the very end. An account
 * whose uuid is not yet in the comma-separated "accountUuids" entry is first given an account
 * number and added to that entry. The store and transport URIs and both passwords go through
 * LocalSecurity.encryptString before storing, while the other fields are written as read. run also
 * changes the account object itself: it sets accountNumber for a new account and sets
 * messageFormatAuto on every call.
 */
package net.renrira.smail;

import android.content.SharedPreferences;

import java.util.Arrays;


import net.renrira.smail.crypto.LocalSecurity;

class AccountSettingsSaver implements Runnable {
	/**
	 * Source of every value written, and also modified by run, so callers see its accountNumber
	 * and messageFormatAuto updated afterwards.
	 */
	final Account account;
	/**
	 * Supplies both the preferences that are written and the list of existing accounts used to
	 * pick a number.
	 */
	final AccountManager storage;

	AccountSettingsSaver(Account account, AccountManager storage) {
		this.account = account;
		this.storage = storage;
	}

	@Override
	public void run() {
		// Every put below goes into this one editor, so nothing reaches the preferences until the
		// commit at the end, and then the whole batch lands together.
		SharedPreferences.Editor storagetmp = storage.getPreferences().edit();
		
		// Membership is a substring test on the comma-separated uuid list; only when it fails is
		// the account treated as new, numbered and appended.
		if (!storage.getPreferences().getString("accountUuids", "").contains(account.uuid)) {
		    Account[] accounts = storage.getAccounts();
		    int[] accountNumbers = new int[accounts.length];
		    for (int i = 0; i < accounts.length; i++) {
		    	accountNumbers[i] = accounts[i].getAccountNumber();
		    }
		    // Numbering fills the lowest gap. Walking the sorted numbers, accountNumber follows
		    // each one while it is at most one above the current value, and the first larger
		    // number stops the walk. With existing numbers 0, 1, 3 and accountNumber 0 on entry,
		    // it becomes 0, then 1, stops at 3, and the increment below yields 2. With no accounts
		    // the loop is skipped and the number is simply raised by one.
		    Arrays.sort(accountNumbers);
		    for (int accountNumber : accountNumbers) {
		    	if (accountNumber > (account.accountNumber + 1)) {
		    		break;
		    	}
		    	account.accountNumber = accountNumber;
		    }
		    account.accountNumber++;
		    // The list is read again and the uuid is appended, with a comma only when the list is
		    // non-empty: "" becomes "u1", and "u0" becomes "u0,u1".
		    String accountUuids = storage.getPreferences().getString("accountUuids", "");
		    accountUuids += (accountUuids.length() != 0 ? "," : "") + account.uuid;
		    storagetmp.putString("accountUuids", accountUuids);
		}
		
		// Both URIs are put only after both encryptions succeed. If either throws, neither key is
		// touched, and the values already stored stay in place.
		try {
			String storeUriTmp = LocalSecurity.encryptString(account.storeUri, null);
			String transportUriTmp = LocalSecurity.encryptString(account.transportUri, null);

			storagetmp.putString(account.uuid + ".storeUri", storeUriTmp);
			storagetmp.putString(account.uuid + ".transportUri", transportUriTmp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		storagetmp.putString(account.uuid + ".protocolVersion", account.protocolVersion);
		storagetmp.putString(account.uuid + ".policyKey", account.policyKey);

		// Without a policy, both policy keys keep their earlier values; with one, its hashCode is
		// stored rather than the policy itself.
		if (account.policy != null) {
			storagetmp.putInt(account.uuid + ".policySet", account.policy.hashCode());
			storagetmp.putInt(account.uuid + ".maxAttchmentSize", account.policy.getMaxAttachmentSize());
		}

		storagetmp.putString(account.uuid + ".syncKey", account.syncKey);
		storagetmp.putString(account.uuid + ".securityKey", account.securityKey);

		storagetmp.putLong(account.uuid + ".pingDuration", account.pingDuration);

		storagetmp.putString(account.uuid + ".emailFilter", account.emailFilter);
		storagetmp.putString(account.uuid + ".localStorageProvider", account.localStorageProvider);
		storagetmp.putString(account.uuid + ".description", account.description);
		storagetmp.putString(account.uuid + ".alwaysBcc", account.alwaysBcc);
		storagetmp.putInt(account.uuid + ".automaticCheckIntervalMinutes", account.automaticCheckIntervalMinutes);
		storagetmp.putInt(account.uuid + ".idleRefreshMinutes", account.idleRefreshMinutes);
		storagetmp.putBoolean(account.uuid + ".pushPollOnConnect", account.pushPollOnConnect);
		storagetmp.putInt(account.uuid + ".displayCount", account.displayCount);
		storagetmp.putLong(account.uuid + ".lastAutomaticCheckTime", account.lastAutomaticCheckTime);
		storagetmp.putLong(account.uuid + ".latestOldMessageSeenTime", account.latestOldMessageSeenTime);
		storagetmp.putBoolean(account.uuid + ".notifyNewMail", account.notifyNewMail);
		storagetmp.putBoolean(account.uuid + ".notifySelfNewMail", account.notifySelfNewMail);
		storagetmp.putBoolean(account.uuid + ".notifyMailCheck", account.notifyMailCheck);
		storagetmp.putBoolean(account.uuid + ".notifyMailSend", account.notifyMailSend);
		storagetmp.putInt(account.uuid + ".deletePolicy", account.deletePolicy);
		storagetmp.putString(account.uuid + ".inboxFolderName", account.inboxFolderName);
		storagetmp.putString(account.uuid + ".draftsFolderName", account.draftsFolderName);
		storagetmp.putString(account.uuid + ".sentFolderName", account.sentFolderName);
		storagetmp.putString(account.uuid + ".trashFolderName", account.trashFolderName);
		storagetmp.putString(account.uuid + ".archiveFolderName", account.archiveFolderName);
		storagetmp.putString(account.uuid + ".spamFolderName", account.spamFolderName);
		storagetmp.putString(account.uuid + ".autoExpandFolderName", account.autoExpandFolderName);
		// Written here, after the numbering step above may have changed it.
		storagetmp.putInt(account.uuid + ".accountNumber", account.accountNumber);
		storagetmp.putString(account.uuid + ".sortTypeEnum", account.sortType.name());
		// putBoolean takes a primitive, so the map must hold an entry for the current sortType, or
		// unboxing throws; only the current sort's direction is stored.
		storagetmp.putBoolean(account.uuid + ".sortAscending", account.sortAscendingMap.get(account.sortType));
		storagetmp.putString(account.uuid + ".showPicturesEnum", account.showPictures.name());
		storagetmp.putString(account.uuid + ".folderDisplayMode", account.folderDisplayMode.name());
		storagetmp.putString(account.uuid + ".folderSyncMode", account.folderSyncMode.name());
		storagetmp.putString(account.uuid + ".folderPushMode", account.folderPushMode.name());
		storagetmp.putString(account.uuid + ".folderTargetMode", account.folderTargetMode.name());
		storagetmp.putBoolean(account.uuid + ".signatureBeforeQuotedText", account.signatureBeforeQuotedText);
		storagetmp.putString(account.uuid + ".expungePolicy", account.expungePolicy);
		storagetmp.putBoolean(account.uuid + ".syncRemoteDeletions", account.syncRemoteDeletions);
		storagetmp.putInt(account.uuid + ".maxPushFolders", account.maxPushFolders);
		storagetmp.putString(account.uuid + ".searchableFolders", account.searchableFolders.name());
		storagetmp.putInt(account.uuid + ".chipColor", account.chipColor);
		storagetmp.putBoolean(account.uuid + ".goToUnreadMessageSearch", account.goToUnreadMessageSearch);
		storagetmp.putBoolean(account.uuid + ".notificationUnreadCount", account.notificationUnreadCount);
		storagetmp.putBoolean(account.uuid + ".subscribedFoldersOnly", account.subscribedFoldersOnly);
		storagetmp.putInt(account.uuid + ".maximumPolledMessageAge", account.maximumPolledMessageAge);
		storagetmp.putInt(account.uuid + ".maximumAutoDownloadMessageSize", account.maximumAutoDownloadMessageSize);
		// The in-memory flag is set on both branches, so the account matches what is written.
		// Reading the messageFormat key alone gives TEXT for an AUTO account, and only
		// messageFormatAuto tells the two apart.
		if (MessageFormat.AUTO.equals(account.messageFormat)) {
			// AUTO is stored as TEXT together with the messageFormatAuto flag
			storagetmp.putString(account.uuid + ".messageFormat", MessageFormat.TEXT.name());
			account.messageFormatAuto = true;
		} else {
			storagetmp.putString(account.uuid + ".messageFormat", account.messageFormat.name());
			account.messageFormatAuto = false;
		}
		storagetmp.putBoolean(account.uuid + ".messageFormatAuto", account.messageFormatAuto);
		storagetmp.putBoolean(account.uuid + ".messageReadReceipt", account.messageReadReceipt);
		storagetmp.putString(account.uuid + ".quoteStyle", account.quoteStyle.name());
		storagetmp.putString(account.uuid + ".quotePrefix", account.quotePrefix);
		storagetmp.putBoolean(account.uuid + ".defaultQuotedTextShown", account.defaultQuotedTextShown);
		storagetmp.putBoolean(account.uuid + ".replyAfterQuote", account.replyAfterQuote);
		storagetmp.putBoolean(account.uuid + ".stripSignature", account.stripSignature);
		storagetmp.putString(account.uuid + ".cryptoApp", account.cryptoApp);
		storagetmp.putBoolean(account.uuid + ".cryptoAutoSignature", account.cryptoAutoSignature);
		storagetmp.putBoolean(account.uuid + ".cryptoAutoEncrypt", account.cryptoAutoEncrypt);
		storagetmp.putBoolean(account.uuid + ".allowRemoteSearch", account.allowRemoteSearch);
		storagetmp.putBoolean(account.uuid + ".remoteSearchFullText", account.remoteSearchFullText);
		storagetmp.putInt(account.uuid + ".remoteSearchNumResults", account.remoteSearchNumResults);
		storagetmp.putBoolean(account.uuid + ".enabled", account.enabled);
		storagetmp.putBoolean(account.uuid + ".mApplyingCertificate", account.applyingCertificate);
		storagetmp.putBoolean(account.uuid + ".mValidateIbc", account.validateIbc);
		storagetmp.putString(account.uuid + ".ibcGuid", account.ibcGuid);
		storagetmp.putString(account.uuid + ".ibcForgetGuid", account.ibcForgetGuid);
		storagetmp.putBoolean(account.uuid + ".markMessageAsReadOnView", account.markMessageAsReadOnView);
		storagetmp.putBoolean(account.uuid + ".alwaysShowCcBcc", account.alwaysShowCcBcc);
		
		storagetmp.putBoolean(account.uuid + ".alwaysSetupSignature", account.alwaysSetupSignature);
		storagetmp.putBoolean(account.uuid + ".alwaysSetupEncrypt", account.alwaysSetupEncrypt);
		
		// IBC login state
		storagetmp.putString(account.uuid + "ibcPassword", encrypted(account.ibcPassword));
		// These keys, like ibcPassword above and syncFolders below, join the uuid and the name
		// without a dot, so any reader must build exactly the same string.
		storagetmp.putBoolean(account.uuid + "isModifyPassword", account.isModifyPassword);
		storagetmp.putBoolean(account.uuid + "isLogined", account.isLogined);
		storagetmp.putBoolean(account.uuid + "isNotRemind", account.isNotRemind);

		storagetmp.putBoolean(account.uuid + ".vibrate", account.notificationSettings.isVibrate());
		storagetmp.putInt(account.uuid + ".vibratePattern", account.notificationSettings.getVibratePattern());
		storagetmp.putInt(account.uuid + ".vibrateTimes", account.notificationSettings.getVibrateTimes());
		storagetmp.putBoolean(account.uuid + ".ring", account.notificationSettings.isRing());
		storagetmp.putString(account.uuid + ".ringtone", account.notificationSettings.getRingtone());
		storagetmp.putBoolean(account.uuid + ".led", account.notificationSettings.isLed());
		storagetmp.putInt(account.uuid + ".ledColor", account.notificationSettings.getLedColor());
		// Only compression types that have an entry in the map are written; a type without one
		// keeps whatever value is already stored.
		for (String type : Account.compressionTypes) {
			Boolean useCompression = account.useCompressionMap.get(type);
			if (useCompression != null) {
				storagetmp.putBoolean(account.uuid + ".useCompression." + type, useCompression);
			}
		}
		// Receives the current preferences and this same editor, so anything it puts into the
		// editor is committed together with the fields above.
		account.saveExtras(storage.getPreferences(), storagetmp);
		
		StringBuilder tmp = new StringBuilder();
		// Each folder name is followed by a semicolon, so ["INBOX", "Sent"] gives "INBOX;Sent;".
		// An empty list yields null, and putString with null removes the key.
		for (String str : account.syncFolders) {
			tmp.append(str + ";");
		}
		storagetmp.putString(account.uuid + "syncFolders", tmp.length() == 0 ? null : tmp.toString());
		
		// Tianji push
		storagetmp.putBoolean(account.uuid + ".isTianjiPush", account.isTianjiPush);
		storagetmp.putString(account.uuid + ".TianjiConfigJson", account.tianjiConfigJson);
		// IBC coremail uri
		storagetmp.putString(account.uuid + ".coremailUri", account.coremailUri);
		// auto reply
		storagetmp.putBoolean(account.uuid + ".isAutoReply", account.isAutoReply);
		storagetmp.putString(account.uuid + ".autoReplyJson", account.autoReplyJson);

		// Through encrypted, a null password, or one whose encryption fails, is put as null and so
		// removes the stored key. The URIs above behave differently and keep their old values on
		// failure.
		storagetmp.putString(account.uuid + ".password", encrypted(account.password));
		storagetmp.putBoolean(account.uuid + ".supportTrs", account.supportTrs);
		storagetmp.putBoolean(account.uuid + ".supportRecallMail", account.supportRecallMail);
		storagetmp.putBoolean(account.uuid + ".enableSendWebReadOnlyMail", account.enableSendWebReadOnlyMail);
		storagetmp.putBoolean(account.uuid + ".sysSupportSMIME", account.sysSupportSMIME);
		storagetmp.putBoolean(account.uuid + ".supportSMIME", account.supportSMIME);
		storagetmp.putBoolean(account.uuid + ".orgSupportSMIME", account.orgSupportSMIME);
		
		storagetmp.putBoolean(account.uuid + ".invalid", account.invalid);
		
		// commit writes synchronously, blocking the calling thread until the batch is stored.
		storagetmp.commit();
	}

	/** Encrypted like the URIs; null, or a failed encryption, stores null. */
	private static String encrypted(String value) {
		// A null value never reaches LocalSecurity; on failure the printed stack trace is the only
		// sign, since the caller just receives null.
		try {
			return value == null ? null : LocalSecurity.encryptString(value, null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
