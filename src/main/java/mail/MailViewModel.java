/*
 * Runs a LogCompressor over a log folder and reports through the result LiveData: start() posts a
 * loading state, sets running and creates the compressor; onCompressed posts success with the zip
 * path only while running is true; cancel() posts an error with the message "cancel". cancel()
 * must follow start(), since compressor stays null until then.
 */
package mail;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galsario.xdisplay.mail.LogCompressor;
import com.galsario.xdisplay.mail.Resource;

import java.io.File;

public class MailViewModel extends ViewModel implements LogCompressor.CompressCallback {
    public final MutableLiveData<Resource<String>> result = new MutableLiveData<>();
    private boolean running;

    private LogCompressor compressor;

    public MailViewModel() {
    }

    @Override
    public void onCompressed(String zipPath) {
        if(running)
            result.postValue(Resource.success(zipPath));
    }

    public void cancel() {
        result.postValue(Resource.error("cancel", null));
        // This is cleared before compressor.cancel(), so callbacks raised while cancelling are
        // ignored.
        running = false;
        compressor.cancel();
    }

    public void start(File logFolder){
        result.postValue(Resource.loading(null));
        running = true;
        compressor = new LogCompressor(logFolder, this);
    }
}
