/*
 * Decodes one audio file or content Uri with MediaExtractor and MediaCodec on a background thread
 * and writes the PCM to a streaming AudioTrack. play() starts that thread, which opens the source,
 * builds the codec and loops, feeding samples in and draining output, until the shared volatile
 * state is neither Playing nor Paused. pause(), stop() and seekTo() only change fields that the
 * loop reads, while awaitWork() and wakeWaiter() park and release the thread. Duration, progress
 * and status reach the Listener through eventHandler, so they run on the thread that created the
 * decoder, not on the decoding thread.
 */
package com.selnenix.cartunes.engine;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.selnenix.cartunes.CarTunesApp;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaDecoder {
    static public class Listener {
        public void onDurationChanged(long durationMs) {}
        public void onProgress(long positionMs, long durationMs) {}
        public void onStatusChanged(PlayState.Status status) {}
    }

    Listener listener;
    /**
     * Written by both the caller and the decode thread. Volatile makes each write visible to the
     * other thread at its next check of the loop condition.
     */
    volatile PlayState.Status state = PlayState.Status.Stopped;
    String path;
    Uri uri;
    Context context;
    /**
     * Read only when openSource builds the track, so a value set after play() does not reach the
     * track already built.
     */
    int audioSessionId = -1;
    float volume;
    MediaCodec codec;
    AudioTrack audioTrack;
    MediaFormat format;
    MediaExtractor extractor;
    String mimeType;
    /**
     * Pending seek in milliseconds, where -1 means none. feedInputBuffer consumes it on the decode
     * thread and resets it to -1.
     */
    int seekPositionMs = -1;
    int durationMs;
    int positionMs;
    /**
     * Set once the extractor runs out of samples, which ends each input fill loop after its first
     * dequeue.
     */
    boolean inputEnded;
    /**
     * Set by wakeWaiter and taken by awaitWork, so a wake that comes before the wait is not lost.
     */
    boolean wakePending;
    /**
     * The last decode thread started; play() waits for it to end before starting another.
     */
    Thread decodeThread;

    public MediaDecoder(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public MediaDecoder(String path) {
        this.path = path;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Runs in the decode thread's finally. Each part is released only if it exists and is then
     * nulled, so a second call does nothing.
     */
    private void releaseResources() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }

        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    /**
     * Stored first so that openSource applies it to a track built later. A track that already
     * exists gets it at once on both channels.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        if (audioTrack != null) {
            audioTrack.setStereoVolume(volume, volume);
        }
    }

    public void setAudioSessionId(int audioSessionId) {
        this.audioSessionId = audioSessionId;
    }

    public boolean isPlaying() {
        return state == PlayState.Status.Playing;
    }

    public boolean isPaused() {
        return state == PlayState.Status.Paused;
    }

    public void play() {
        // Resume path: the decode thread is still alive, so it is woken from awaitWork in sync
        // mode, or the codec is restarted after the flush in pause() in callback mode.
        if (isPaused()) {
            state = PlayState.Status.Playing;
            if (useAsyncCodec() && codec != null) {
                codec.start();
            }
            else {
                wakeWaiter();
            }
        }
        else if (!isPlaying()) {
            // A thread left from stop() or completion must end first: its finally releases the
            // codec, track and extractor, which the new thread would have replaced.
            if (decodeThread != null) {
                try {
                    decodeThread.join();
                } catch (InterruptedException e) {}
            }
            // Set before the thread starts so its loop condition holds on the first check.
            state = PlayState.Status.Playing;
            if (useAsyncCodec()) {
                (decodeThread = new Thread(asyncDecodeTask)).start();
            }
            else {
                (decodeThread = new Thread(syncDecodeTask)).start();
            }
        }
    }

    public void pause() {
        // The sync loop sees Paused on its next pass and parks in awaitWork, while the codec and
        // track stay open.
        state = PlayState.Status.Paused;
        if (useAsyncCodec() && codec != null) {
            codec.flush();
        }
    }

    public void stop() {
        // In other states the loop is ending or has ended, so only these two need the wake. A
        // thread parked by pause then finds neither Playing nor Paused and exits into finally.
        if (isPlaying() || isPaused()) {
            state = PlayState.Status.Stopped;
            wakeWaiter();
        }
    }

    public void seekTo(int positionMs) {
        // Applied lazily: the next input buffer fed after this call seeks the extractor.
        this.seekPositionMs = positionMs;
    }


    /**
     * Wakes the decoding thread blocked in awaitWork().
     */
    public synchronized void wakeWaiter() {
        wakePending = true;
        notify();
    }

    /**
     * Blocks the calling thread until wakeWaiter() is called, or returns at once if it was called
     * since the last wait.
     */
    public synchronized void awaitWork() {
        // Checking wakePending under the same lock as wakeWaiter means a notify sent before wait()
        // is not missed. This is a single check, not a loop, so an interrupt or a spurious wake
        // also returns, and callers recheck state in their own loops.
        try {
            if (!wakePending) {
                wait();
            }
        } catch (InterruptedException e) {}
        // Clearing here consumes the wake, so the next awaitWork blocks again until the next
        // wakeWaiter.
        wakePending = false;
    }

    private boolean useAsyncCodec() {
        // The callback-based codec mode is disabled
        return false;
    }

    Runnable syncDecodeTask = new Runnable() {
        @Override
        public void run() {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                openSource();

                // The decoder is chosen by the mime type that openSource read from track 0 and is
                // configured with that track's format, with no surface, no crypto and no flags.
                codec = MediaCodec.createDecoderByType(mimeType);
                codec.configure(format, null, null, 0);
                codec.start();

                // These arrays come from the pre-21 API and are indexed by the ids that the
                // dequeue calls return. The output array must be fetched again when the codec
                // reports that it changed.
                ByteBuffer[] codecInputBuffers  = codec.getInputBuffers();
                ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                // start the loop
                inputEnded = false;
                // Counts consecutive passes whose output poll timed out. Any output or a pending
                // seek resets it.
                int noOutputCounter = 0;
                while (isPlaying() || isPaused()) {
                    if (isPaused()) {
                        awaitWork();
                    }
                    else {
                        if (seekPositionMs >= 0) {
                            noOutputCounter = 0;
                        }

                        int inputBufferIndex;
                        do {
                            // The timeout is in microseconds, so each wait lasts 3 ms. A negative
                            // index, meaning no free buffer, ends the fill loop.
                            inputBufferIndex = codec.dequeueInputBuffer(3000);
                            if (inputBufferIndex >= 0) {
                                ByteBuffer inputBuffer = codecInputBuffers[inputBufferIndex];
                                feedInputBuffer(inputBuffer, inputBufferIndex);
                            }
                        } while (!inputEnded && inputBufferIndex >= 0);

                        // decode to PCM and push it to the AudioTrack player
                        int res;
                        // Drains every ready output buffer. The loop ends on the first negative
                        // result, whether that is a timeout, a buffer-array change or a format
                        // change.
                        do {
                            res = codec.dequeueOutputBuffer(info, 3000);
                            if (res >= 0) {
                                ByteBuffer outputBuffer = codecOutputBuffers[res];
                                drainOutputBuffer(outputBuffer, res, info);
                                noOutputCounter = 0;
                            }
                            else if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                // Only a timeout counts as no output. The other negative codes end
                                // the drain without touching the counter.
                                noOutputCounter++;
                            }
                            else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "CustomDecoder.processOutputBuffer(SKIPPED, MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)");
                                codecOutputBuffers = codec.getOutputBuffers();
                            }
                            else {
                                CarTunesApp.logFormatted(CarTunesApp.LogLevel.DEBUG, "CustomDecoder.processOutputBuffer(SKIPPED, outputBufferId=%d)", res);
                            }
                        } while (res >= 0);

                        // Stop once no output has been produced for too many polls
                        if (noOutputCounter > 15) {
                            // With 3 ms per poll, 16 straight timed-out drains (at least 48 ms of
                            // output waiting) end playback as Stopped rather than Completed, and
                            // message 200 passes that state to the listener.
                            state = PlayState.Status.Stopped;
                            eventHandler.sendEmptyMessage(200);
                        }
                    }
                }
            }
            catch (Exception e) {
                // The decoder stops, so a later play() starts again; message 200 passes Stopped to
                // the listener; finally releases the codec, track and extractor.
                CarTunesApp.logException(e);
                state = PlayState.Status.Stopped;
                eventHandler.sendEmptyMessage(200);
            }
            finally {
                releaseResources();
            }
        }
    };

    Runnable asyncDecodeTask = new Runnable() {
        @Override
        @TargetApi(21)
        public void run() {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

                openSource();

                codec = MediaCodec.createDecoderByType(mimeType);
                // These callbacks feed and drain only while Playing, so buffers offered while
                // paused stay unqueued until pause() flushes the codec and play() restarts it.
                codec.setCallback(new MediaCodec.Callback() {
                    @Override
                    public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
                        if (isPlaying()) {
                            ByteBuffer inputBuffer = codec.getInputBuffer(index);
                            feedInputBuffer(inputBuffer, index);
                        }
                    }

                    @Override
                    public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo info) {
                        if (isPlaying()) {
                            ByteBuffer outputBuffer = codec.getOutputBuffer(index);
                            drainOutputBuffer(outputBuffer, index, info);
                        }
                    }

                    @Override
                    public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat newFormat) {
                        // The AudioTrack built in openSource is not rebuilt here, so it keeps its
                        // first rate and channel layout.
                        format = newFormat;
                    }

                    @Override
                    public void onError(MediaCodec mediaCodec, MediaCodec.CodecException ex) {
                        CarTunesApp.logException(ex);

                        state = PlayState.Status.Stopped;
                        eventHandler.sendEmptyMessage(200);
                    }
                });

                codec.configure(format, null, null, 0);
                codec.start();

                // start the loop
                while (isPlaying() || isPaused()) {
                    // Only holds the thread while the callbacks work, parking until play() or
                    // stop() wakes it. The loop exits once state is neither Playing nor Paused,
                    // and finally releases everything.
                    awaitWork();
                }
            }
            catch (Exception e) {
                CarTunesApp.logException(e);
                state = PlayState.Status.Stopped;
                eventHandler.sendEmptyMessage(200);
            }
            finally {
                releaseResources();
            }
        }
    };

    Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Fields are read when the message is handled, not when it was sent, so the listener
            // may see newer values. With no listener set, every message is dropped.
            if (listener != null) {
                switch (msg.what) {
                    case 100:
                        listener.onDurationChanged(durationMs);
                        break;
                    // 200 (stop or error) and 400 (completion) both report the current state,
                    // which may have changed again by the time the message is handled.
                    case 200:
                        listener.onStatusChanged(state);
                        break;
                    case 300:
                        listener.onProgress(positionMs, durationMs);
                        break;
                    case 400:
                        listener.onStatusChanged(state);
                        break;
                }
            }
        }
    };

    private void openSource() throws IOException {
        extractor = new MediaExtractor();
        if (uri != null) {
            extractor.setDataSource(context, uri, null);
        }
        else {
            extractor.setDataSource(path);
        }
        // Only track 0 is selected, and its format supplies the rate, channel count, mime type and
        // duration.
        extractor.selectTrack(0);

        format = extractor.getTrackFormat(0);
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        mimeType = format.getString(MediaFormat.KEY_MIME);
        if (format.containsKey(MediaFormat.KEY_DURATION)) {
            // KEY_DURATION is in microseconds, so 215,000,000 becomes 215000 ms. Without the key
            // the duration is 0.
            durationMs = (int)(format.getLong(MediaFormat.KEY_DURATION) / 1000);
        }
        else {
            durationMs = 0;
        }
        positionMs = 0;

        int channelConfig = (channels == 1 ?
                AudioFormat.CHANNEL_OUT_MONO :
                AudioFormat.CHANNEL_OUT_STEREO);
        // Four times the platform minimum, so a minimum of 3528 bytes gives a 14112-byte buffer.
        int frameSize = AudioTrack.getMinBufferSize(
                sampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT) * 4;

        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                frameSize,
                AudioTrack.MODE_STREAM,
                audioSessionId);

        // The volume field is 0 until setVolume is called, so the track starts silent unless a
        // volume was set before play().
        audioTrack.setStereoVolume(volume, volume);

        if (listener != null) {
            // Message 100 reports the duration read above.
            eventHandler.sendEmptyMessage(100);
        }
    }

    private void feedInputBuffer(ByteBuffer codecInputBuffer, int inputBufferIndex) {
        MediaExtractor extractor = this.extractor;

        if (seekPositionMs >= 0) {
            // Converts milliseconds to microseconds in long arithmetic, so large positions do not
            // overflow int. The extractor lands on the sync sample closest to the target and then
            // advances one sample before reading.
            extractor.seekTo(seekPositionMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            seekPositionMs = -1;
            extractor.advance();
        }

        // read encoded PCM chunk from extractor and set it to the input buffer
        int sampleSize = extractor.readSampleData(codecInputBuffer, 0);
        if (sampleSize >= 0) {
            // Position follows the input side, converted to ms from the sample's microsecond
            // timestamp, so it runs ahead of what the track has played.
            positionMs = (int)(extractor.getSampleTime() / 1000);

            codec.queueInputBuffer(
                    inputBufferIndex,
                    0, // offset
                    sampleSize,
                    extractor.getSampleTime(), // presentation time
                    0); // sample flags
            extractor.advance();
        }
        else {
            // An empty buffer flagged end-of-stream lets the codec emit its last output with that
            // flag, which drainOutputBuffer turns into Completed.
            inputEnded = true;
            positionMs = durationMs;

            codec.queueInputBuffer(
                    inputBufferIndex,
                    0, // offset
                    0, // sample size
                    extractor.getSampleTime(), // presentation time
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM); // sample flags
        }

        // Message 300 reports progress after every queued buffer, including the final one.
        eventHandler.sendEmptyMessage(300);
    }

    private void drainOutputBuffer(ByteBuffer outputBuffer, int outputBufferId, MediaCodec.BufferInfo info) {
        if (info.size > 0) {
            // Copies info.size bytes out from the buffer's current position. clear() then resets
            // the buffer before the codec reuses it.
            byte[] data = new byte[info.size];
            outputBuffer.get(data);
            outputBuffer.clear();
            // The track is started on the first non-empty output, so nothing plays before decoded
            // data exists.
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.play();
            }
            // In stream mode, write blocks until the track has room, which paces this thread to
            // the playback speed.
            audioTrack.write(data, 0, data.length);
        }

        // Every dequeued buffer goes back to the codec, empty or not. false means nothing is
        // rendered to a surface.
        codec.releaseOutputBuffer(outputBufferId, false);
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            // Completed is neither Playing nor Paused, so the sync loop ends after this pass and
            // its finally releases the codec and track.
            state = PlayState.Status.Completed;
            eventHandler.sendEmptyMessage(400); // Completed
        }
    }
}
