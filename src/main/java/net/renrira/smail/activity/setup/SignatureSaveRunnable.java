/*
 * Reads the signature input's text when the runnable runs, not when it is created, and passes that
 * text to saveSignature.
 */
package net.renrira.smail.activity.setup;

class SignatureSaveRunnable implements Runnable {
	final PersonalSignatureSetupActivity activity;
	
	SignatureSaveRunnable(PersonalSignatureSetupActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.saveSignature(activity.signatureInput.getText().toString());
	}
}
