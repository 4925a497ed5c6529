/*
 * Builds the dialog for adding or editing one notification filter entry of an app. It reads the
 * package name, filter syntax, entry index and current text from the fragment arguments. It then
 * shows a text input whose hint and title come from the syntax. On save, the text goes to a
 * callback that updates the app's stored config.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps;

import android.app.Dialog;
import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import androidx.fragment.app.DialogFragment;

import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppFilterSyntax;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDialogs;
import nodomain.freeyourgadget.vitabridge.R;


public final class NotificationAppFilterEntryDialog extends DialogFragment {
    @Override // androidx.fragment.app.DialogFragment
    public final Dialog onCreateDialog(Bundle bundle) {
        BaseBundle arguments = requireArguments();
        arguments.getClass();
        String packageName = arguments.getString("packageName");
        // Package name and syntax are required arguments. If either is missing, a message is
        // passed to the helper and no dialog is returned.
        if (packageName == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        String syntaxName = arguments.getString("syntax");
        if (syntaxName == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        // valueOf throws IllegalArgumentException if the stored name matches no constant of
        // NotificationAppFilterSyntax.
        NotificationAppFilterSyntax syntax = NotificationAppFilterSyntax.valueOf(syntaxName);
        // The index defaults to -1 when absent and is passed unchanged to the save callback.
        int index = arguments.getInt("index", -1);
        // The regex flag is given both to the input field spec and to the save callback, where it
        // turns off trimming of the entered text.
        boolean isRegex = syntax == NotificationAppFilterSyntax.REGEX;
        CharSequence text = getText(syntax.entryHint);
        String entry = arguments.getString("entry");
        // A missing entry starts the field empty, as when a new entry is added.
        if (entry == null) {
            entry = "";
        }
        // A regex entry must compile; the error is shown under the field.
        VitaBridgeDialogs.InputFieldSpec inputFieldSpec = new VitaBridgeDialogs.InputFieldSpec(null, text, entry, 524289, isRegex, false, value -> {
            if (!isRegex) return null;
            try {
                Pattern.compile(value);
                return null;
            } catch (PatternSyntaxException e) {
                return e.getDescription();
            }
        });
        Context requireContext = requireContext();
        requireContext.getClass();
        CharSequence title = getText(syntax.entriesTitle);
        CharSequence saveText = getText(R.string.save);
        saveText.getClass();
        CharSequence cancelText = getText(R.string.cancel);
        cancelText.getClass();
        // The save callback captures only the index, the package name and the regex flag, not the
        // fragment itself.
        return VitaBridgeDialogs.createTextInputDialog(requireContext, title, inputFieldSpec, android.R.id.edit, saveText, cancelText, false, new NotificationAppFilterEntrySave(index, packageName, isRegex));
    }
}
