package audiomanager.model;

import java.io.File;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One row of the batch queue: the audio file, its audio duration, and the status and progress
 * that the queue table shows.
 */
public class BatchFileItem {

    private final File file;
    private final StringProperty status = new SimpleStringProperty("⏳ Pending");
    private final DoubleProperty progress = new SimpleDoubleProperty(0);
    private double totalAudioDurationSeconds;

    /**
     * @param file the audio file
     */
    public BatchFileItem(File file) {
        this.file = file;
    }

    /** @return the audio file */
    public File getFile() {
        return file;
    }

    /** @return the file's name */
    public String getFileName() {
        return file.getName();
    }

    /** @return the file's size in bytes */
    public long getFileSize() {
        return file.length();
    }

    /** @return the audio duration in seconds, 0 while unknown */
    public double getTotalAudioDurationSeconds() {
        return totalAudioDurationSeconds;
    }

    /** @param seconds the audio duration in seconds */
    public void setTotalAudioDurationSeconds(double seconds) {
        this.totalAudioDurationSeconds = seconds;
    }

    /** @return the status text shown in the queue */
    public StringProperty statusProperty() {
        return status;
    }

    /** @return the status text */
    public String getStatus() {
        return status.get();
    }

    /** @param value the status text */
    public void setStatus(String value) {
        status.set(value);
    }

    /** @return the progress 0..1 shown in the queue */
    public DoubleProperty progressProperty() {
        return progress;
    }

    /** @param value the progress 0..1 */
    public void setProgress(double value) {
        progress.set(value);
    }
}
