/*
 * Connects the LoaderManager to the compose screen's attachment rows. onCreateLoader builds an
 * AttachmentLoader from the parcelable in the loader's bundle. When a loader finishes, the row
 * mapped to its id is either marked complete or removed. A finish or a reset always calls
 * onFetchAttachmentFinished, and a finished loader is then destroyed.
 */
package net.renrira.smail.activity;

import android.content.Loader;
import android.os.Bundle;
import android.view.View;

import net.renrira.smail.R;
import net.renrira.smail.activity.loader.AttachmentLoader;
import net.renrira.smail.activity.misc.Attachment;
import net.renrira.smail.activity.misc.AttachmentState;

class AttachmentLoaderCallbacks
        implements android.app.LoaderManager.LoaderCallbacks {
    final MessageCompose compose;

    AttachmentLoaderCallbacks(MessageCompose messagecompose) {
        compose = messagecompose;
    }

    public void onLoadComplete(Loader<Attachment> loader, Attachment attachment) {
        int i = loader.getId();
        View view = compose.getAttachmentViewFromLoaderId(i);
        // A null view means no row maps to this loader id, but the finish bookkeeping below still
        // runs.
        if (view != null) {
            // A complete attachment becomes the row's tag and its progress bar is hidden; any
            // other state drops the row and reports the removal to compose.
            if (attachment.state == AttachmentState.COMPLETE) {
                view.setTag(attachment);
                view.findViewById(R.id.progressBar).setVisibility(View.GONE);
            } else {
                compose.attachmentsView.removeView(view);
                compose.onAttachmentRemoved();
            }
        }
        compose.onFetchAttachmentFinished();
        compose.getLoaderManager().destroyLoader(i);
    }

    public Loader onCreateLoader(int i, Bundle bundle) {
        // The bundle must carry the attachment under the key "attachment"; a null bundle throws
        // here.
        Attachment attachment = (Attachment) bundle.getParcelable("attachment");
        return new AttachmentLoader(compose, attachment);
    }

    public void onLoadFinished(Loader loader, Object obj) {
        onLoadComplete(loader, (Attachment) obj);
    }

    public void onLoaderReset(Loader loader) {
        compose.onFetchAttachmentFinished();
    }
}
