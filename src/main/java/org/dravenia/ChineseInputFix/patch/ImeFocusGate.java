/*
 * Keeps the game window's IME open or closed according to whether the user is editing. Each tick
 * counts as editing when a composition snapshot is active or a tracked text field, read by
 * reflection, still reports focus. It writes the open status through imm32 only when the decision
 * changes. All state is static and shared across calls, and the first Throwable turns the gate off
 * for good.
 */
package org.dravenia.ChineseInputFix.patch;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.lang.reflect.Field;

import org.dravenia.ChineseInputFix.ime.win.ImeCapture;
import org.dravenia.ChineseInputFix.ime.win.ImeSnapshot;

/**
 * Keeps the game window's IME open status in line with editing state.
 *
 * <ul>
 *   <li>the IME is opened while a composition is active or the tracked focused text field reports
 *       {@code hasFocus()};</li>
 *   <li>otherwise it stays open for {@link #KEEP_OPEN_MS} after the last edit;</li>
 *   <li>after that it is closed, cancelling any pending composition string first.</li>
 * </ul>
 *
 * The open status is only written when it changes (or on the first call).
 */
public final class ImeFocusGate {

    private static final int NI_COMPOSITIONSTR = 0x15;
    private static final int CPS_CANCEL = 4;

    /** Window after the last composing / known-field edit during which the IME stays open. */
    private static final long KEEP_OPEN_MS = 3_000;

    /** -Dcif.ime.focusgate=false disables the whole mechanism. */
    private static final boolean ENABLED =
        !"false".equalsIgnoreCase(System.getProperty("cif.ime.focusgate", "true"));

    /**
     * Set by the first Throwable caught in tick and never reset. This includes a failure to
     * register imm32, which happens inside tick's try.
     */
    private static boolean broken;
    private static boolean applied;
    private static boolean lastOpen;
    /**
     * Starts at 0, so a first tick with no editing sees a huge gap and closes the IME.
     */
    private static long lastEditingTime;

    /**
     * Cached handle to the tracker's static field. It stays null if the one-time lookup failed.
     */
    private static Field focusedFieldField;
    private static boolean focusFieldLookupDone;

    private ImeFocusGate() {}

    public static void tick() {
        if (!ENABLED || broken) return;
        try {
            Pointer hwnd = ImeCapture.getGameHwnd();
            if (hwnd == null) return;

            long now = System.currentTimeMillis();
            boolean editing = ImeSnapshot.isActive() || focusedFieldAlive();
            if (editing) lastEditingTime = now;

            // Example: last edit at 10000 ms. A tick at 12999 gives 2999 < 3000 and stays open; a
            // tick at 13000 gives false and closes the IME once.
            boolean open = editing || now - lastEditingTime < KEEP_OPEN_MS;
            // The first call always writes; later calls write only when the decision flips. The
            // state is recorded even if applyOpen returned early for lack of an input context, so
            // that case is retried only after the next flip.
            if (!applied || open != lastOpen) {
                applyOpen(hwnd, open);
                lastOpen = open;
                applied = true;
            }
        } catch (Throwable t) {
            // One failure disables the mechanism.
            broken = true;
        }
    }

    /** False without a tracked field; true unless the field's {@code hasFocus()} returns false. */
    private static boolean focusedFieldAlive() {
        Object field = focusedField();
        if (field == null) return false;
        try {
            Object hasFocus = field.getClass().getMethod("hasFocus").invoke(field);
            // A null or non-Boolean result counts as focused; only an explicit Boolean false gives
            // false.
            return !(hasFocus instanceof Boolean) || (Boolean) hasFocus;
        } catch (Throwable t) {
            // No usable focus state; treat the field as still focused.
            return true;
        }
    }

    /** Reads TextFieldTracker.cachedFocusedField, with the field looked up once via reflection. */
    private static Object focusedField() {
        if (!focusFieldLookupDone) {
            // Marked done before trying, so a missing class or field is looked up once and never
            // retried.
            focusFieldLookupDone = true;
            try {
                Field f = Class.forName("org.dravenia.ChineseInputFix.TextFieldTracker")
                    .getDeclaredField("cachedFocusedField");
                f.setAccessible(true);
                focusedFieldField = f;
            } catch (Throwable t) { focusedFieldField = null; }
        }
        if (focusedFieldField == null) return null;
        // The field is static, hence the null receiver.
        try { return focusedFieldField.get(null); } catch (Throwable t) { return null; }
    }

    private static void applyOpen(Pointer hwnd, boolean open) {
        // Each get is paired with the release in finally, so the context is returned even if a
        // call throws.
        Pointer himc = Imm32.ImmGetContext(hwnd);
        if (himc == null) return;
        try {
            if (open) Imm32.ImmSetOpenStatus(himc, 1);
            else {
                // Close edge: cancel a live composition, then close the IME itself.
                Imm32.ImmNotifyIME(himc, NI_COMPOSITIONSTR, CPS_CANCEL, 0);
                Imm32.ImmSetOpenStatus(himc, 0);
            }
        } finally {
            Imm32.ImmReleaseContext(hwnd, himc);
        }
    }

    /**
     * JNA direct mapping: Native.register binds these native methods to imm32 once, when the class
     * is first initialised.
     */
    public static final class Imm32 {
        static {
            Native.register("imm32");
        }

        public static native Pointer ImmGetContext(Pointer hwnd);
        public static native int ImmReleaseContext(Pointer hwnd, Pointer himc);
        public static native int ImmSetOpenStatus(Pointer himc, int open);
        public static native int ImmGetOpenStatus(Pointer himc);
        public static native int ImmNotifyIME(Pointer himc, int dwAction, int dwIndex, int dwValue);
    }
}
