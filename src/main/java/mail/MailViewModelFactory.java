/*
 * Supplies MailViewModel to ViewModelProvider; because the check uses isAssignableFrom, a request
 * for a supertype such as ViewModel also gets a MailViewModel, and any other class gets null.
 */
package mail;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class MailViewModelFactory implements ViewModelProvider.Factory {
    public MailViewModelFactory() {
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if (modelClass.isAssignableFrom(MailViewModel.class)) {
            return (T) new MailViewModel();
        }
        return null;
    }
}
