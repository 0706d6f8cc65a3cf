/*
 * Decodes the first audio track of a sound file with the platform extractor and codec, and either
 * reduces it to a waveform or copies a time range of it into a WAV file. The shared Decoder runs
 * the extract-decode loop and keeps the rate, the channel count and a running frame count. It
 * hands each output buffer to a subclass hook: Loudness keeps the loudest sample of each 10 ms
 * block, and Clip writes only the frames inside its range. To save a clip, the code first reserves
 * a 44-byte header, then decodes and closes the stream, and only then writes the real header sized
 * from the bytes written.
 */
package com.syvabex.app;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * The waveform of a sound file decoded to 16-bit PCM: its length and the loudest sample of each of
 * BARS equal stretches, scaled to 0..1. Audio is timed by counting decoded frames, because
 * extractors do not always report sample times.
 */
final class AudioWaveform {
    /**
     * Number of peaks in every waveform: read always returns an array of this length, whatever the
     * audio's length.
     */
    private static final int BARS = 120;

    /**
     * Never below 1, even when the file decodes to no frames.
     */
    final int durationMs;
    /**
     * Holds BARS values, each from 0 up to 1; bars stay 0 when the audio has no frames.
     */
    final float[] peaks;

    private AudioWaveform(int durationMs, float[] peaks) {
        this.durationMs = durationMs;
        this.peaks = peaks;
    }

    static AudioWaveform read(Context context, Uri file) throws IOException, InterruptedException {
        Loudness loudness = new Loudness();
        loudness.decode(context, file);
        // The 10 ms blocks are spread over the bars; with fewer blocks than bars, bars repeat one.
        int blocks = (int) ((loudness.frames + loudness.blockFrames() - 1) / loudness.blockFrames());
        float[] peaks = new float[BARS];
        // With no blocks the loop never runs and every peak stays 0.
        for (int bar = 0; bar < BARS && blocks > 0; bar++) {
            int from = bar * blocks / BARS;
            // With 100 blocks, bar 0 takes block 0 alone and bar 1 gets from 0 and to max(1, 1) =
            // 1, so it repeats block 0. With 240 blocks, each bar would take two.
            int to = Math.max(from + 1, (bar + 1) * blocks / BARS);
            for (int block = from; block < to; block++)
                peaks[bar] = Math.max(peaks[bar], loudness.blocks[block]);
        }
        // Frames over rate, in milliseconds: 8000 frames at 8000 Hz gives 1000.
        int durationMs = (int) (loudness.frames * 1000 / loudness.rate);
        return new AudioWaveform(Math.max(1, durationMs), peaks);
    }

    /**
     * Writes the frames from startMs to endMs as a WAV file named clip-… in files/gift-clips. A
     * partial file is deleted when decoding fails or is interrupted.
     */
    static File saveClip(Context context, Uri file, int startMs, int endMs)
            throws IOException, InterruptedException {
        // The folder lies under the app's private files directory and is created on first use.
        File directory = new File(context.getFilesDir(), "gift-clips");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create " + directory);
        // createTempFile picks a name that is not yet taken, so earlier clips are never
        // overwritten.
        File clip = File.createTempFile("clip-", ".wav", directory);
        boolean saved = false;
        try {
            Clip range = new Clip(clip, startMs, endMs);
            // Closing the stream here flushes the buffered PCM to disk before the header is
            // rewritten through a second handle.
            try (OutputStream output = range.output) {
                // Reserves zeroed room for the header, whose sizes are known only after decoding.
                output.write(new byte[44]);
                range.decode(context, file);
            }
            // Mode "rw" keeps the file's contents, so this handle overwrites only the first 44
            // bytes.
            try (RandomAccessFile header = new RandomAccessFile(clip, "rw")) {
                header.write(wavHeader(range.rate, range.channels, range.written));
            }
            saved = true;
            return clip;
        } finally {
            // Runs for every exception, InterruptedException included, so a failed save leaves no
            // file behind.
            if (!saved) clip.delete();
        }
    }

    /**
     * Builds a 44-byte PCM WAV header for 16-bit samples: for 8000 Hz mono the byte rate is 16000
     * and the block align is 2. The sample rate sits at byte offset 24.
     */
    private static byte[] wavHeader(int rate, int channels, long dataBytes) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt((int) (36 + dataBytes)).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        header.putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2));
        header.putShort((short) 16).put("data".getBytes()).putInt((int) dataBytes);
        return header.array();
    }

    /**
     * Decodes the first audio track of a file and hands its PCM frames on in order.
     */
    private abstract static class Decoder {
        /**
         * Taken first from the track format and then again from any output-format change; it stays
         * 0 if neither carries the key.
         */
        int rate;
        int channels;
        /**
         * Frames handed on so far, which is also the index of the first frame of the next call.
         */
        long frames;

        /**
         * samples starts at the first sample of the buffer and holds count frames of interleaved
         * 16-bit samples; while it runs, frames is still the index of the first of them.
         */
        abstract void frames(ShortBuffer samples, int count) throws IOException;

        void decode(Context context, Uri file) throws IOException, InterruptedException {
            MediaExtractor extractor = new MediaExtractor();
            MediaCodec codec = null;
            try {
                extractor.setDataSource(context, file, null);
                MediaFormat format = null;
                // Takes the first track whose MIME type starts with audio/; the loop stops once
                // format is set.
                for (int track = 0; track < extractor.getTrackCount() && format == null; track++) {
                    MediaFormat candidate = extractor.getTrackFormat(track);
                    String mime = candidate.getString(MediaFormat.KEY_MIME);
                    if (mime == null || !mime.startsWith("audio/")) continue;
                    extractor.selectTrack(track);
                    format = candidate;
                }
                if (format == null) throw new IOException("No audio track in " + file);
                // Reading the rate and channels from the track means they are known even when the
                // codec never reports a format change.
                useFormat(format);
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                codec.configure(format, null, null, 0);
                codec.start();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                boolean inputDone = false;
                while (true) {
                    // Checked on every pass. Thread.interrupted clears the flag, and the finally
                    // block still releases the codec and extractor.
                    if (Thread.interrupted()) throw new InterruptedException();
                    if (!inputDone) {
                        int input = codec.dequeueInputBuffer(10_000);
                        if (input >= 0) {
                            // readSampleData returns a negative size at the end of the stream.
                            // That buffer is then queued empty with the end-of-stream flag, and no
                            // more input is fed.
                            int size = extractor.readSampleData(codec.getInputBuffer(input), 0);
                            inputDone = size < 0;
                            // The presentation time is left at 0 because frames are counted
                            // instead.
                            codec.queueInputBuffer(input, 0, Math.max(0, size), 0,
                                    inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            extractor.advance();
                        }
                    }
                    // The 10 ms wait keeps the loop turning, so the interrupt check runs even when
                    // no output is ready.
                    int output = codec.dequeueOutputBuffer(info, 10_000);
                    if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        useFormat(codec.getOutputFormat());
                    } else if (output >= 0) {
                        ByteBuffer buffer = codec.getOutputBuffer(output);
                        // The limit is set before the position, so that the new position never
                        // lies past the old limit.
                        buffer.limit(info.offset + info.size).position(info.offset);
                        ShortBuffer samples =
                                buffer.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                        // Example: a 4096-byte mono buffer holds 2048 shorts, which is 2048
                        // frames.
                        int count = samples.remaining() / channels;
                        frames(samples, count);
                        // Incremented only after the hook, so that the hook sees the index of the
                        // buffer's first frame.
                        frames += count;
                        codec.releaseOutputBuffer(output, false);
                        // The flagged buffer's frames are handed on and released before returning.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
                    }
                }
            } catch (IllegalStateException | IllegalArgumentException failed) {
                throw new IOException("Cannot decode " + file, failed);
            } finally {
                if (codec != null) codec.release();
                extractor.release();
            }
        }

        /**
         * A missing key leaves the earlier value in place.
         */
        private void useFormat(MediaFormat format) {
            if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
    }

    /**
     * Keeps the loudest sample of every 10 ms block.
     */
    private static final class Loudness extends Decoder {
        /**
         * One loudest value per block, indexed by block number. The initial 256 blocks cover 2.56
         * s and the array grows as needed.
         */
        float[] blocks = new float[256];

        int blockFrames() {
            // Ten milliseconds is rate / 100 frames. The minimum of 1 keeps the division by it
            // valid when the rate is below 100 or still 0.
            return Math.max(1, rate / 100);
        }

        @Override void frames(ShortBuffer samples, int count) {
            int blockFrames = blockFrames();
            for (int frame = 0; frame < count; frame++) {
                int block = (int) ((frames + frame) / blockFrames);
                // Blocks only ever advance by one, so doubling past the index always leaves room.
                if (block >= blocks.length) blocks = Arrays.copyOf(blocks, block * 2);
                for (int channel = 0; channel < channels; channel++)
                    blocks[block] = Math.max(blocks[block], Math.abs(samples.get()) / 32768f);
            }
        }
    }

    /**
     * Writes the frames from startMs to endMs to a file, after the room left for its header.
     */
    private static final class Clip extends Decoder {
        final OutputStream output;
        final int startMs;
        final int endMs;
        /**
         * Counts only the PCM data bytes, not the reserved header.
         */
        long written;

        Clip(File file, int startMs, int endMs) throws IOException {
            // Opening the stream creates or truncates the file at once; the caller's finally block
            // deletes it if later steps fail.
            output = new BufferedOutputStream(new FileOutputStream(file));
            this.startMs = startMs;
            this.endMs = endMs;
        }

        @Override void frames(ShortBuffer samples, int count) throws IOException {
            // Intersects this buffer's frames with the range converted to frames. At 8 kHz, 250 to
            // 750 ms gives frames 2000 to 6000; a buffer holding frames 0 to 2048 yields from 2000
            // and to 2048, which is 48 frames.
            long from = Math.max(frames, (long) startMs * rate / 1000);
            long to = Math.min(frames + count, (long) endMs * rate / 1000);
            // Buffers wholly before or after the range add nothing, and so does an endMs at or
            // before startMs.
            if (from >= to) return;
            ByteBuffer bytes = ByteBuffer.allocate((int) (to - from) * channels * 2)
                    .order(ByteOrder.LITTLE_ENDIAN);
            // Skips to the first wanted frame; a frame's sample index is its offset times the
            // number of channels.
            samples.position((int) (from - frames) * channels);
            while (bytes.hasRemaining()) bytes.putShort(samples.get());
            output.write(bytes.array());
            // The capacity is exactly (to - from) frames × channels × 2 bytes, all of which were
            // just written.
            written += bytes.capacity();
        }
    }
}
