package com.fensaza.spongebob;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The launcher's three menu sounds, synthesised rather than shipped.
 *
 * Move is a short rising bubble: an upward frequency sweep with a quick decay. Select is a creaky knock followed by a lower blip. Tap is a cluster of four staggered bubbles.
 *
 * Generated at 22050 Hz mono into the cache dir each time this is built and handed to a small {@link SoundPool}. Generation and loading are best-effort to the point of silence - a launcher that cannot make noise still runs.
 */
final class LauncherSound implements LauncherView.Sounds {

    private static final int RATE = 22050;
    private final SoundPool pool;
    private final int blip, creak, cluster;

    LauncherSound(Context context) {
        pool = new SoundPool.Builder()
                .setMaxStreams(4)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        File dir = context.getCacheDir();
        // 0.09 s at 22050 Hz is 1984 samples, sweeping 520 to 1500 Hz.
        blip = load(new File(dir, "launcher-blip.wav"), bubble(0.09f, 520, 1500, 0));
        creak = load(new File(dir, "launcher-creak.wav"), creak());
        cluster = load(new File(dir, "launcher-bubbles.wav"), cluster());
    }

    @Override
    public void move() {
        play(blip, 0.32f, 1f);
    }

    @Override
    public void select() {
        // Confirm = creak + a lower blip.
        play(creak, 0.34f, 1f);
        // Rate 0.80 plays the same blip lower and slower.
        play(blip, 0.30f, 0.80f);
    }

    @Override
    public void tap() {
        // Plop, plop, plop: a multi-bubble cluster, never the cursor blip.
        play(cluster, 0.30f, 1f);
    }

    /** Frees the pool and its streams. */
    void release() {
        pool.release();
    }

    private void play(int id, float vol, float rate) {
        // Id 0 is a failed load; that sound is silently skipped.
        if (id > 0) {
            pool.play(id, vol, vol, 1, 0, rate);
        }
    }

    /** Writes a mono PCM16 WAV to {@code f} and hands it to the pool; 0 on any failure. */
    private int load(File f, short[] pcm) {
        // The file is rewritten on every build, so a stale cache file is replaced.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(wav(pcm));
            return pool.load(f.getPath(), 1);
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** A short rising sine under an exponential-ish decay: {@code t} seconds, sweeping {@code f0}..{@code f1} Hz. */
    private static short[] bubble(float t, float f0, float f1, int lead) {
        // `lead` samples of silence come before the sweep.
        int n = (int) (RATE * t) + lead;
        short[] s = new short[n];
        double phase = 0;
        for (int i = lead; i < n; i++) {
            float u = (float) (i - lead) / (n - lead);
            // The sweep is quadratic: at the midpoint the pitch has covered only a quarter of
            // `f0`..`f1`.
            float f = f0 + (f1 - f0) * u * u;
            phase += 2.0 * Math.PI * f / RATE;
            // Full level at 1/40 of the length, then decays to about e^-5 (0.7%) at the end; the
            // 12000 peak stays well inside the short range.
            double env = Math.min(1f, u * 40f) * Math.exp(-u * 5f);
            s[i] = (short) (Math.sin(phase) * env * 12000);
        }
        return s;
    }

    /** Four staggered pops in a cluster: plop, plop, plop. */
    private static short[] cluster() {
        // 7056 samples is 0.32 s. The last pop starts at 5200 and runs 1543 samples, ending at
        // 6743, so all four fit.
        short[] out = new short[7056];
        int[] at = {0, 1900, 3600, 5200};
        float[][] sw = {{600f, 1700f}, {800f, 2100f}, {500f, 1400f}, {900f, 2300f}};
        for (int p = 0; p < at.length; p++) {
            short[] pop = bubble(0.07f, sw[p][0], sw[p][1], 0);
            for (int i = 0; i < pop.length && at[p] + i < out.length; i++) {
                // Each pop is scaled by 0.7 and added to what is already there; the clamp keeps
                // any overlap from wrapping around the short.
                out[at[p] + i] = (short) Math.max(-32000f, Math.min(32000f, out[at[p] + i] + pop[i] * 0.7f));
            }
        }
        return out;
    }

    /**
     * A creaky-door sound: knocks at seeded, jittered intervals (rate wobbled by a slow sine) that ring through a damped resonator.
     */
    private static short[] creak() {
        int n = (int) (RATE * 0.26f);
        short[] s = new short[n];
        double ring = 0, ringV = 0;
        // A fixed seed makes the creak identical on every build.
        long seed = 12345;
        double nextTick = 0;
        for (int i = 0; i < n; i++) {
            float u = (float) i / n;
            if (i >= nextTick) {
                ringV += 0.9;                                       // knock
                // Knocks per second; at the start 55, so about 400 samples apart.
                double rate = 55 + 20 * u + 35 * Math.sin(u * 9);
                // A 64-bit linear congruential step; bits 40-47 give 0..255, so the interval is
                // scaled by 0.85..1.15.
                double jit = 0.85 + 0.30 * (((seed = seed * 6364136223846793005L
                        + 1442695040888963407L) >>> 40) & 0xFF) / 255.0;
                nextTick = i + (RATE / rate) * jit;
            }
            double w = 2 * Math.PI * 420 / RATE;                    // body resonance
            // A damped spring: the pull toward zero sets the 420 Hz ring, and the 0.985 factor
            // bleeds energy every sample.
            ringV = (ringV - ring * w * w) * 0.985;
            ring += ringV;
            // Ramps up over the first twelfth, then fades linearly to zero.
            double env = Math.min(1f, u * 12) * (1 - u);
            s[i] = (short) Math.max(-32000, Math.min(32000, ring * env * 1200));
        }
        return s;
    }

    private static byte[] wav(short[] pcm) {
        // 16-bit mono: two bytes per sample.
        int dataLen = pcm.length * 2;
        byte[] b = new byte[44 + dataLen];
        put(b, 0, "RIFF");
        // The RIFF size counts everything after these first 8 bytes: the 36 header bytes plus the
        // data.
        le(b, 4, 36 + dataLen, 4);
        put(b, 8, "WAVEfmt ");
        le(b, 16, 16, 4);
        le(b, 20, 1, 2);
        le(b, 22, 1, 2);
        le(b, 24, RATE, 4);
        // Byte rate is 44100 for mono 16-bit at 22050 Hz; block align below is 2.
        le(b, 28, RATE * 2, 4);
        le(b, 32, 2, 2);
        le(b, 34, 16, 2);
        put(b, 36, "data");
        le(b, 40, dataLen, 4);
        for (int i = 0; i < pcm.length; i++) {
            // Little-endian; the low two bytes of the sign-extended short are the sample.
            le(b, 44 + i * 2, pcm[i], 2);
        }
        return b;
    }

    private static void put(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void le(byte[] b, int at, int v, int n) {
        for (int i = 0; i < n; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }
}
