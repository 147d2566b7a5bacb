/*
 * Records microphone audio as 16-bit stereo PCM at 48000 Hz into a raw file in a private
 * record_tmp directory, then wraps it in a 44-byte WAV header. startRecording opens the recorder
 * and starts a thread that copies buffers to the raw file while the volatile recording flag is
 * true. stopRecording clears the flag, stops the recorder, joins that thread, releases the
 * recorder and writes the WAV file that getOutputPath names. Both file names are fixed, so each
 * recording overwrites the last one; deleteTempFiles removes both.
 */
package audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class VoiceRecorder
{
    final int bitsPerSample = 16;
    /**
     * The header is built from sampleRate, channelCount and bitsPerSample, not from the recorder,
     * so they must match channelConfig and audioFormat.
     */
    int sampleRate = 48000;
    int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    int channelCount = 2;
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    String recordDir = null;
    String tempFileName = "temp_record.raw";
    String finalFileName = "final_record.wav";
    AudioRecord recorder = null;
    /**
     * Stays 0 if getMinBufferSize throws in the constructor.
     */
    int bufferSize = 0;
    Thread recordThread;
    /**
     * Written on the caller's thread and read by the record thread, hence volatile.
     */
    volatile boolean recording = false;

    /**
     * Creates the record directory and, unless the nomedia preference is false (it defaults to
     * true), an empty .nomedia file so that media scanners skip the directory.
     */
    public VoiceRecorder(Context c) {
        recordDir = c.getFilesDir().getPath() + "/record_tmp";
        File recordPath = new File(recordDir);
        recordPath.mkdirs();


        try {
            SharedPreferences shared = c.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
            if (shared.getBoolean("nomedia", true)) {
                File nomedia = new File(recordDir + "/.nomedia");
                nomedia.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Definir el tamaño de buffer apropiado
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each multi-byte field is little-endian, low byte first, and only the low 32 bits of the
     * sizes are kept. Block align here is 2 * 16 / 8 = 4 bytes per frame.
     */
    private void writeWavHeader(FileOutputStream out, long dataSize, long totalSize, int channels, long byteRate) {
        try {
            byte[] header = new byte[44];

            // Escribir el encabezado "RIFF"
            header[0] = 'R';
            header[1] = 'I';
            header[2] = 'F';
            header[3] = 'F';

            // Tamano total del archivo menos 8 bytes (4 bytes para "RIFF" y 4 bytes para el tamano del archivo)
            header[4] = (byte) (totalSize & 0xff);
            header[5] = (byte) ((totalSize >> 8) & 0xff);
            header[6] = (byte) ((totalSize >> 16) & 0xff);
            header[7] = (byte) ((totalSize >> 24) & 0xff);

            // Escribir el encabezado "WAVE"
            header[8] = 'W';
            header[9] = 'A';
            header[10] = 'V';
            header[11] = 'E';

            // Escribir el encabezado "fmt "
            header[12] = 'f';
            header[13] = 'm';
            header[14] = 't';
            header[15] = ' ';

            // Tamano del bloque de formato (16 para PCM)
            header[16] = 16;
            header[17] = 0;
            header[18] = 0;
            header[19] = 0;

            // Formato (1 para PCM)
            header[20] = 1;
            header[21] = 0;

            // Numero de canales
            header[22] = (byte) channels;
            header[23] = 0;

            // Frecuencia de muestreo
            header[24] = (byte) (sampleRate & 0xff);
            header[25] = (byte) ((sampleRate >> 8) & 0xff);
            header[26] = (byte) ((sampleRate >> 16) & 0xff);
            header[27] = (byte) ((sampleRate >> 24) & 0xff);

            // Tasa de bytes
            header[28] = (byte) (byteRate & 0xff);
            header[29] = (byte) ((byteRate >> 8) & 0xff);
            header[30] = (byte) ((byteRate >> 16) & 0xff);
            header[31] = (byte) ((byteRate >> 24) & 0xff);
            // Alineacion de bloque
            header[32] = (byte) (channels * bitsPerSample / 8);
            header[33] = 0;

            // Bits por muestra
            header[34] = bitsPerSample;
            header[35] = 0;

            // Escribir el encabezado "data"
            header[36] = 'd';
            header[37] = 'a';
            header[38] = 't';
            header[39] = 'a';

            // Tamano de los datos de audio
            header[40] = (byte) (dataSize & 0xff);
            header[41] = (byte) ((dataSize >> 8) & 0xff);
            header[42] = (byte) ((dataSize >> 16) & 0xff);
            header[43] = (byte) ((dataSize >> 24) & 0xff);

            // Escribir el encabezado en el archivo
            out.write(header, 0, 44);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Joins the record directory and a file name into a path.
     */
    private String resolvePath(String name) {
        String result = null;
        try {
            result = recordDir + "/" + name;
        } catch (Exception e) {
            result = null;
        }
        return result;
    }


    /**
     * Runs on the record thread and creates or truncates the raw file. If the recorder never
     * started, the flag is already false and the file stays empty.
     */
    private void writeRecordedData() {
        try {
            if (recordDir != null) {
                byte[] recordData = new byte[bufferSize];
                int nBytesRead = 0;
                String path = resolvePath(tempFileName);
                FileOutputStream os = new FileOutputStream(path);
                while (recording) {
                    nBytesRead = recorder.read(recordData, 0, bufferSize);
                    // Only the bytes read are written; an error code (negative) writes nothing.
                    if (nBytesRead > 0) {
                        try {
                            os.write(recordData, 0, nBytesRead);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes come from the raw file length before copying. Byte rate is 16 * 48000 * 2 / 8 =
     * 192000, so one second gives dataSize 192000 and totalSize 192036. The audio is then copied
     * after the header in buffer-sized chunks.
     */
    private void convertToWav(String raw, String wav) {
        try {
            FileInputStream inputStream = new FileInputStream(raw);
            FileOutputStream os = new FileOutputStream(wav);
            byte[] recordData = new byte[bufferSize];
            long byteRate = bitsPerSample * sampleRate * channelCount / 8;
            int nBytesRead = 0;
            long fLength = inputStream.getChannel().size();
            long totalSize = fLength + 44 - 8;
            writeWavHeader(os, fLength, totalSize, channelCount, byteRate);
            while((nBytesRead = inputStream.read(recordData)) != -1) {
                os.write(recordData, 0, nBytesRead);
            }

            // close the channel
            inputStream.close();
            os.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Results of delete are ignored, so missing files are not an error.
     */
    public void deleteTempFiles()
    {
        (new File(resolvePath(tempFileName))).delete();
        (new File(resolvePath(finalFileName))).delete();
    }

    public String getOutputPath()
    {
        return resolvePath(finalFileName);
    }

    /**
     * If the recorder does not initialize, recording stays false and the thread ends at once,
     * leaving an empty raw file, which stopRecording turns into a WAV with only a header.
     */
    public void startRecording()
    {
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);

            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                recorder.startRecording();
                recording = true;
            }

            recordThread = new Thread(() -> {
                writeRecordedData();
            });

            recordThread.start();
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when startRecording never created a recorder.
     */
    public void stopRecording()
    {
        try {
            if (recorder != null) {
                // Clearing the flag ends the write loop; the recorder is released and the
                // conversion runs once that thread has finished.
                recording = false;

                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    recorder.stop();
                }
                // Waits for the write loop to end and close the raw file, so the release and
                // conversion only act on a finished file.
                recordThread.join();

                recorder.release();
                recordThread = null;
                convertToWav(resolvePath(tempFileName), resolvePath(finalFileName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
