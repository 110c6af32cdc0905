/*
 * Asks whether an attachment should replace an existing file or be kept beside it, then passes the
 * chosen File to the AttachmentView's saveAttachment. newInstance must run before the dialog is
 * shown, because it sets the static file and view that onClick reads. Since those fields are
 * static, the latest newInstance call decides the target for every instance. The ok button keeps
 * the original path, while the cancel button saves under a name from getNonConflictingFile.
 */
package net.renrira.smail.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import java.io.File;

import net.renrira.smail.R;
import net.renrira.smail.view.AttachmentView;

public class SaveFileDialogFragment extends DialogFragment implements View.OnClickListener {

    private Button                         okButton, cancelButton;

    private static File                    file;

    private static AttachmentView          attachmentView;

    public static SaveFileDialogFragment newInstance(View view, File file) {
        SaveFileDialogFragment fragment = new SaveFileDialogFragment();
        attachmentView = (AttachmentView) view;
        SaveFileDialogFragment.file = file;
        return fragment;
    }

    /**
     * Builds "name(N).ext" in the same folder, where N starts at how many entries contain the base
     * name and rises until no file of that name exists.
     * Example: "a.txt" with "a.txt" and "a(1).txt" present gives "a(2).txt".
     */
    public File getNonConflictingFile() {
        String fileName = file.getName();
        String name, endName = "", count;
        int index = fileName.lastIndexOf(".");
        int fileCount = 0;
        if (index != -1)
            name = fileName.substring(0, index);
        else
            name = fileName;

        // The extension keeps its leading dot. A name with no dot gets an empty extension, so
        // "readme" with only "readme" present yields "readme(1)".
        if (index != -1)
            endName = file.getName().substring(index, file.getName().length());

        String[] files = file.getParentFile().list();
        for (int i = 0; i < files.length; i++) {
            if (files[i].contains(name))
                fileCount++;
        }
        String newFileName;
        // The loop only moves past numbers whose file already exists, so the returned name never
        // matches a file that exists at the moment of the last check.
        do {
            count =  "(" + fileCount++ + ")";
            newFileName = file.getParent() + File.separator + name + count + endName;
        } while (new File(newFileName).exists());
        return new File(newFileName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.savefile_dialog_cancelbtn:
                attachmentView.saveAttachment(getNonConflictingFile());
                break;

            case R.id.savefile_dialog_okbtn:
                attachmentView.saveAttachment(file);
                break;

            default:
                break;
        }
        // Runs for every click, including unknown ids, so the dialog always closes once handling
        // returns.
        dismiss();   //退出对话框
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_savefile, null, false);

        okButton = (Button) view.findViewById(R.id.savefile_dialog_okbtn);
        cancelButton = (Button) view.findViewById(R.id.savefile_dialog_cancelbtn);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        Dialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
