package mail;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galsario.xdisplay.mail.LogCompressor;
import com.galsario.xdisplay.mail.Resource;

import java.io.File;

/**
 * running decides whether a finished compression still reaches result.
 */
public class MailViewModel extends ViewModel implements LogCompressor.CompressCallback {
    public final MutableLiveData<Resource<String>> result = new MutableLiveData<>();
    private boolean running;

    private LogCompressor sender;

    public MailViewModel() {
    }

    @Override
    public void onCompressed(String fileName) {
        // A callback that arrives after cancel() is ignored, so no success follows the cancel
        // error.
        if(running)
            result.postValue(Resource.success(fileName));
    }

    public void cancel() {
        result.postValue(Resource.error("cancel", null));
        // This is cleared before sender.cancel(), so callbacks raised while cancelling are
        // ignored.
        running = false;
        sender.cancel();
    }

    public void start(File logFolder){
        result.postValue(Resource.loading(null));
        // This is set before the compressor is created, because the compressor calls back into
        // this object.
        running = true;
        sender = new LogCompressor(logFolder, this);
    }
}
