/*
 * Declares JNA direct-mapped bindings to user32, imm32, kernel32 and ole32, with the message
 * codes, flags and structures they take. Each nested library class calls Native.register in a
 * static initializer, so its DLL is bound the first time that class is used. Structures state
 * their field order explicitly so JNA lays them out in native memory as Windows expects.
 * ImeSnapshot uses the user32 and imm32 methods to enumerate child windows, read class names and
 * window text, and query IMM composition strings and candidate lists.
 */
package org.dravenia.ChineseInputFix.ime.win;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.util.Arrays;
import java.util.List;

/**
 * Win32 API 的 JNA 介面集中宣告（user32 / imm32 / kernel32 / ole32）。
 */
public final class Win32 {
    private Win32() {}

    // ─── 常數 ──────────────────────────────────────────
    public static final int GWLP_WNDPROC             = -4;
    public static final int WM_KEYDOWN               = 0x0100;
    public static final int WM_KEYUP                 = 0x0101;
    public static final int WM_CHAR                  = 0x0102;
    public static final int WM_SETFOCUS              = 0x0007;
    public static final int WM_KILLFOCUS             = 0x0008;
    public static final int WM_GETTEXT               = 0x000D;   // 讀子 window 文字（IME 視窗拼音）
    public static final int WM_GETTEXTLENGTH         = 0x000E;
    /**
     * A window procedure receives these IME messages at composition start, at composition end and
     * on each composition change; WM_IME_NOTIFY carries an IMN_* code in wParam.
     */
    public static final int WM_IME_STARTCOMPOSITION  = 0x010D;
    public static final int WM_IME_ENDCOMPOSITION    = 0x010E;
    public static final int WM_IME_COMPOSITION       = 0x010F;
    public static final int WM_IME_SETCONTEXT        = 0x0281;
    public static final int WM_IME_NOTIFY            = 0x0282;
    public static final int WM_INPUTLANGCHANGE       = 0x0051;
    public static final int WM_LBUTTONDOWN           = 0x0201;
    public static final int WM_SIZE                  = 0x0005;

    // IMN_* 通知碼（WM_IME_NOTIFY 的 wParam）
    public static final int IMN_SETSTATUSWINDOWPOS   = 0x000C;
    public static final int IMN_SETCOMPOSITIONWINDOW = 0x000B;
    public static final int IMN_SETCANDIDATEPOS      = 0x0009;
    public static final int IMN_OPENCANDIDATE        = 0x0005;
    public static final int IMN_CLOSECANDIDATE       = 0x0004;
    public static final int IMN_CHANGECANDIDATE      = 0x0003;
    /**
     * GCS_* flags select which string ImmGetCompositionStringW returns: the finished result or the
     * text still being composed.
     */
    public static final int GCS_RESULTSTR            = 0x0800;
    public static final int GCS_COMPSTR              = 0x0008;

    // CFS_* via CANDIDATEFORM / COMPOSITIONFORM。
    public static final int CFS_POINT                = 0x0002;
    public static final int CFS_FORCE_POSITION       = 0x0020;
    public static final int CFS_EXCLUDE              = 0x0080;
    /**
     * ISC_* flags are lParam bits of WM_IME_SETCONTEXT that pick which IME UI windows are shown;
     * 0x80000000 as a Java int is Integer.MIN_VALUE.
     */
    public static final int ISC_SHOWUICOMPOSITIONWINDOW = 0x80000000;
    public static final int ISC_SHOWALLCANDIDATES       = 0x00000007;
    public static final int ISC_SHOWUIALL               = 0x8000003F;
    // ShowWindow 參數。
    public static final int SW_HIDE                   = 0;

    // 虛擬鍵碼。
    public static final int VK_BACK   = 0x08;
    public static final int VK_SHIFT  = 0x10;
    public static final int VK_CONTROL= 0x11;
    public static final int VK_MENU   = 0x12;   // alt

    // OpenProcess 存取旗標
    public static final int PROCESS_QUERY_LIMITED_INFORMATION = 0x1000;
    public static final int PROCESS_QUERY_INFORMATION         = 0x0400;

    // IME conversion mode 旗標（查詢中文輸入模式 / 全形模式）。
    public static final int IME_CMODE_NATIVE         = 0x00000001;   // 原生（中文）模式
    public static final int IME_CMODE_FULLSHAPE      = 0x00000008;   // 全形模式


    // ─── 結構 ──────────────────────────────────────────
    @Structure.FieldOrder({"x","y"})
    public static class POINT extends Structure { public int x, y; }

    /**
     * Four consecutive 32-bit ints, in the order of the Win32 RECT.
     */
    @Structure.FieldOrder({"left","top","right","bottom"})
    public static class RECT extends Structure { public int left, top, right, bottom; }

    /**
     * POINT and RECT are nested Structures, which JNA embeds by value, so they are allocated up
     * front; dwIndex picks which candidate window the form applies to.
     */
    @Structure.FieldOrder({"dwIndex","dwStyle","ptCurrentPos","rcArea"})
    public static class CANDIDATEFORM extends Structure {
        public int   dwIndex;
        public int   dwStyle;
        public POINT ptCurrentPos = new POINT();
        public RECT  rcArea       = new RECT();
    }

    @Structure.FieldOrder({"dwStyle","ptCurrentPos","rcArea"})
    public static class COMPOSITIONFORM extends Structure {
        // Same layout as CANDIDATEFORM without dwIndex.
        public int   dwStyle;
        public POINT ptCurrentPos = new POINT();
        public RECT  rcArea       = new RECT();
    }

    // ─── user32 ────────────────────────────────────────
    public static class User32 {
        static { Native.register("user32"); }
        /**
         * EnumWindowsProc callbacks return true to continue and false to stop enumeration.
         */
        public static native boolean EnumWindows(EnumWindowsProc cb, Pointer lParam);
        public static native boolean EnumChildWindows(Pointer parent, EnumWindowsProc cb, Pointer lParam);
        public static native int     GetWindowTextW(Pointer hwnd, char[] lpString, int nMaxCount);
        public static native int     GetWindowTextLengthW(Pointer hwnd);
        public static native int     GetClassNameW(Pointer hwnd, char[] lpClassName, int nMaxCount);
        public static native boolean IsWindowVisible(Pointer hwnd);
        public static native int     GetWindowThreadProcessId(Pointer hwnd, IntByReference lpdwProcess);
        /**
         * Two overloads: one installs a Java callback as the new window procedure, the other sets
         * a raw pointer, such as a previously returned procedure.
         */
        public static native Pointer SetWindowLongPtrW(Pointer hwnd, int idx, StdCallLibrary.StdCallCallback newProc);
        public static native Pointer SetWindowLongPtrW(Pointer hwnd, int idx, Pointer newProc);
        /**
         * Forwards a message to an earlier window procedure; wParam and lParam travel as
         * pointer-sized values.
         */
        public static native Pointer CallWindowProcW(Pointer prevProc, Pointer hwnd, int msg, Pointer wParam, Pointer lParam);
        public static native boolean GetClientRect(Pointer hwnd, RECT rc);
        public static native boolean GetWindowRect(Pointer hwnd, RECT rc);
        public static native boolean ScreenToClient(Pointer hwnd, POINT pt);
        public static native boolean ShowWindow(Pointer hwnd, int nCmdShow);
        public static native Pointer GetForegroundWindow();
        /**
         * The high bit of the returned short is set while the key is down.
         */
        public static native short   GetAsyncKeyState(int vKey);
        public static native boolean PostMessageW(Pointer hwnd, int msg, Pointer wParam, Pointer lParam);
        // 用於 WM_GETTEXT 取子 window 文字。
        public static native long    SendMessageW(Pointer hwnd, int msg, int wParam, char[] text);
    }

    /**
     * A stdcall callback type, so JNA calls back using the Windows calling convention that the
     * enumeration functions expect.
     */
    public interface EnumWindowsProc extends StdCallLibrary.StdCallCallback {
        boolean callback(Pointer hWnd, Pointer lParam);
    }

    // ─── imm32 ─────────────────────────────────────────
    public static class Imm32 {
        static { Native.register("imm32"); }
        /**
         * Each context obtained here must be paired with ImmReleaseContext on the same window, as
         * ImeSnapshot does in its finally blocks.
         */
        public static native Pointer ImmGetContext(Pointer hWnd);
        public static native boolean ImmReleaseContext(Pointer hWnd, Pointer himc);
        /**
         * The Pointer overload allows a null buffer for the size query, while the char[] overload
         * receives the text; both measure lengths in bytes.
         */
        public static native int     ImmGetCompositionStringW(Pointer himc, int idx, Pointer buf, int bufLen);
        public static native int     ImmGetCompositionStringW(Pointer himc, int idx, char[] buf, int bufLen);
        public static native Pointer ImmCreateContext();
        /**
         * Returns the window's previous context, which is needed to put it back later.
         */
        public static native Pointer ImmAssociateContext(Pointer hWnd, Pointer himc);
        public static native boolean ImmSetCandidateWindow(Pointer himc, CANDIDATEFORM form);
        public static native boolean ImmSetCompositionWindow(Pointer himc, COMPOSITIONFORM form);
        public static native boolean ImmGetCompositionWindow(Pointer himc, COMPOSITIONFORM form);
        public static native boolean ImmGetCandidateWindow(Pointer himc, int index, CANDIDATEFORM form);
        // 讀 IME 目前候選清單：buf=null bufLen=0 先求所需長度，再分配 buf 重呼。
        // buf 是 CANDIDATELIST：DWORD dwSize, dwStyle, dwCount, dwSelection, dwPageStart, dwPageSize, dwOffset[count]。
        // 每個 dwOffset 是 list 內該候選字 NUL 結尾 WCHAR string 的 offset。
        public static native int     ImmGetCandidateListW(Pointer himc, int index, Pointer buf, int bufLen);
        // 讀 IME 目前轉換模式（中文/英文、全形/半形）。conversion flags 放 IME_CMODE_*；sentence 略。
        public static native boolean ImmGetConversionStatus(Pointer himc, IntByReference conversion, IntByReference sentence);
    }

    // ─── kernel32 ─────────────────────────────────────
    public static class Kernel32 {
        static { Native.register("kernel32"); }
        public static native int     GetCurrentProcessId();
        public static native Pointer OpenProcess(int desiredAccess, boolean inherit, int pid);
        /**
         * size is in/out: capacity in characters going in, characters written coming out; a handle
         * from OpenProcess is released with CloseHandle.
         */
        public static native boolean QueryFullProcessImageNameW(Pointer hProcess, int flags, char[] exeName, IntByReference size);
        public static native boolean CloseHandle(Pointer hObject);
    }

    // ─── ole32 ─────────────────────────────────────────
    public static class Ole32 {
        static { Native.register("ole32"); }
        /**
         * Threading models for CoInitializeEx; CLSCTX_INPROC_SERVER asks for a COM object loaded
         * inside this process.
         */
        public static final int COINIT_MULTITHREADED = 0x0;
        public static final int COINIT_APARTMENTTHREADED = 0x2;
        public static final int CLSCTX_INPROC_SERVER = 0x1;
        /**
         * A thread must initialize COM before CoCreateInstance, and each successful initialization
         * is balanced by CoUninitialize.
         */
        public static native int CoInitializeEx(Pointer pvReserved, int dwCoInit);
        public static native void CoUninitialize();
        /**
         * Returns an HRESULT; ppv must point to memory that receives the created interface
         * pointer.
         */
        public static native int CoCreateInstance(Guid rclsid, Pointer pUnkOuter, int dwClsContext, Guid riid, Pointer ppv);
    }

    /** 16-byte GUID layout — JNA Structure，用於 CoCreateInstance 的參數。 */
    public static class Guid extends Structure {
        /**
         * 4 + 2 + 2 + 8 bytes make up the 16-byte GUID, so data4 must stay exactly 8 bytes.
         */
        public int     data1;
        public short   data2;
        public short   data3;
        public byte[]  data4 = new byte[8];
        public Guid() {}
        /**
         * The eight trailing bytes are stored into data4 in argument order.
         */
        public Guid(int d1, short d2, short d3, byte b0, byte b1, byte b2, byte b3,
                    byte b4, byte b5, byte b6, byte b7) {
            data1 = d1; data2 = d2; data3 = d3;
            data4 = new byte[] { b0, b1, b2, b3, b4, b5, b6, b7 };
        }
        /**
         * Field order is given by this override rather than the FieldOrder annotation used on the
         * other structures; JNA accepts either.
         */
        @Override protected List<String> getFieldOrder() {
            return Arrays.asList("data1", "data2", "data3", "data4");
        }
    }
}
