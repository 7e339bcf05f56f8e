/*
 * Captures a crash as plain data. The Throwable becomes a tree of ExceptionInfo nodes, with causes
 * and suppressed exceptions nested. The stack of every live thread is snapshotted into ThreadInfo
 * entries, and a SHA-1 signature is computed over the exception tree. Consecutive identical stack
 * frames are folded into one FrameInfo with a repeat count, for exceptions and thread stacks
 * alike. The result round-trips through JSON via toJsonObject and fromJsonObject, and through Java
 * serialization since every nested type is Serializable. The constructors never set uuid,
 * timestamp or isNdkCrash; those are left for callers.
 */
package com.jalvibex.library.data;

import android.os.Build;
import android.os.Looper;
import android.support.annotation.VisibleForTesting;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.obfuscation.BuildVariantDetector;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.StringUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashInfo implements JsonSerializable, Serializable {
    /**
     * Leaves every field at its Java default; fromJsonObject starts from this and fills only the
     * keys present in the JSON.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public CrashInfo() { }

    private static final String sLogTag = CrashInfo.class.getSimpleName();

    public boolean handled;
    public long timestamp;
    public ExceptionInfo exception;
    public boolean obfuscated;
    /**
     * One entry per thread seen at capture time, in the iteration order of
     * Thread.getAllStackTraces, possibly with the main thread appended last.
     */
    public ArrayList<ThreadInfo> threads;
    public String uuid;
    public boolean isNdkCrash;
    /**
     * The constructors store exactly one entry, the hex signature of exception; that entry is null
     * if SHA-1 or UTF-8 is unavailable.
     */
    public ArrayList<String> signatures;

    /**
     * Converts the throwable into an ExceptionInfo tree first, then takes the same path as the
     * other constructor; ex must be non-null because getExceptionInfo calls methods on it straight
     * away.
     */
    public CrashInfo(Thread failedThread,
                     Throwable ex,
                     boolean isHandled) {

        initialize(failedThread, getExceptionInfo(ex), isHandled);
    }

    /**
     * Takes an ExceptionInfo built elsewhere; its name and frames must be non-null, since the
     * signature step reads both during construction and only algorithm and encoding errors are
     * caught there.
     */
    public CrashInfo(Thread failedThread,
                     CrashInfo.ExceptionInfo ex,
                     boolean isHandled) {

        initialize(failedThread, ex, isHandled);
    }

    private void initialize(Thread failedThread,
                            CrashInfo.ExceptionInfo ex,
                            boolean isHandled) {

        // handled must be assigned before getCrashSignature runs below, because the signature
        // mixes in a "handled" prefix when it is true.
        handled = isHandled;
        obfuscated = BuildVariantDetector.isHardened();

        exception = ex;

        signatures = new ArrayList<>();
        signatures.add(getCrashSignature(exception));

        threads = new ArrayList<>();

        // Compared by reference identity against the snapshot entries below.
        Thread mainThread = Looper.getMainLooper().getThread();

        List<Map.Entry<Thread, StackTraceElement[]>> stackTraceMapEntries =
                new ArrayList<>(Thread.getAllStackTraces().entrySet());

        // From API 24 (N) on, if the snapshot holds no entry for the main looper's thread, its
        // current stack is appended so the main thread is still reported; on older versions the
        // list is used as returned.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) &&
                !containsEntryForThread(stackTraceMapEntries, mainThread)) {

            stackTraceMapEntries.add(new AbstractMap.SimpleEntry<>(mainThread, mainThread.getStackTrace()));
        }

        for (Map.Entry<Thread, StackTraceElement[]> entry : stackTraceMapEntries) {

            ThreadInfo t = new ThreadInfo();
            t.name = entry.getKey().getName();
            // Only the thread identical to failedThread gets crashed = true; every other thread
            // keeps crashed as null, which putOpt later leaves out of the JSON.
            if (entry.getKey() == failedThread)
                t.crashed = true;

            t.frames = new ArrayList<>();
            FrameInfo lastFrame = null;

            for (StackTraceElement traceEl : entry.getValue()) {
                FrameInfo frameInfo = new FrameInfo();
                frameInfo.trace = traceEl.toString();
                frameInfo.count = 1;

                // Runs of identical adjacent frames collapse into the first one with a count, e.g.
                // traces A, A, A, B become [A count 3, B count 1]; non-adjacent repeats such as A,
                // B, A stay as three entries.
                if(lastFrame != null && lastFrame.trace.equals(frameInfo.trace)) {
                    lastFrame.count++;
                }
                else {
                    t.frames.add(frameInfo);
                    lastFrame = frameInfo;
                }
            }

            threads.add(t);
        }
    }

    /**
     * Pulls an embedded JSON signature out of an exception's toString text. The text is trimmed,
     * everything before the first '{' is dropped, and the rest is parsed as a JSON object whose
     * "signature" string is returned. For example "Foo: {"signature":"abc"}" yields "abc". Text
     * with no '{' is stripped to nothing, which fails to parse and gives "", as do invalid JSON
     * and a missing key.
     */
    private String getSignatureFromReason(String reason) {
        if(StringUtils.isEmpty(reason)) {
            return "";
        }

        reason = reason.trim();
        if(reason.charAt(0) != '{') {
            reason = reason.replaceAll("^[^{]*", "");
        }

        JSONObject obj;
        try {
            obj = new JSONObject(reason);
        } catch (JSONException e) {
            return "";
        }
        return obj.optString("signature", "");
    }

    /**
     * Builds the ExceptionInfo tree depth-first. The cause chain and every suppressed throwable
     * are converted recursively before this node's own fields are set. So A caused by B caused by
     * C yields A.cause = B and B.cause = C.
     */
    private ExceptionInfo getExceptionInfo(Throwable ex) {
        FrameInfo lastFrame;
        ExceptionInfo exception = new ExceptionInfo();

        if(ex.getCause() != null) {
            exception.cause = getExceptionInfo(ex.getCause());
        }

        // Throwable.getSuppressed exists from API 19 (KitKat); on older versions, and also when
        // there are no suppressed throwables, suppressed stays null rather than empty.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            if (!CollectionUtils.isEmpty(ex.getSuppressed())) {
                exception.suppressed = new ArrayList<>(ex.getSuppressed().length);
                for (int i = 0; i < ex.getSuppressed().length; i++) {
                    exception.suppressed.add(getExceptionInfo(ex.getSuppressed()[i]));
                }
            }
        }

        // The full toString text (class name plus message) is kept as reason and is also scanned
        // for an embedded signature.
        String reason = ex.toString();
        exception.name = ex.getClass().getName();
        exception.reason = reason;
        exception .additionalSignature = getSignatureFromReason(reason);

        exception.frames = new ArrayList<>();
        lastFrame = null;

        // Same folding of adjacent duplicate frames as for thread stacks.
        for (StackTraceElement traceEl : ex.getStackTrace()) {
            FrameInfo frameInfo = new FrameInfo();
            frameInfo.trace = traceEl.toString();
            frameInfo.count = 1;

            if(lastFrame != null && lastFrame.trace.equals(frameInfo.trace)) {
                lastFrame.count++;
            }
            else {
                exception.frames.add(frameInfo);
                lastFrame = frameInfo;
            }
        }

        return exception;
    }

    /**
     * Feeds one exception node into the digest in a fixed order, recursing: the class name with
     * digits removed, then the additional signature if any, then the frame traces, then each
     * suppressed node, and finally the cause. The reason text itself and the frame counts are not
     * hashed. So the same failure with a different message, or with frame A counted 3 versus 5,
     * gives the same signature. Stripping digits makes "Foo$1" and "Foo$2" both hash as "Foo$".
     */
    private void updateMessageDigest(MessageDigest digest, ExceptionInfo ex) throws UnsupportedEncodingException {
        digest.update(ex.name.replaceAll("\\d", "").getBytes("UTF-8"));
        if (!StringUtils.isNullOrEmpty(ex.additionalSignature)) {
            digest.update(ex.additionalSignature.getBytes("UTF-8"));
        }

        for (int i = 0, size = ex.frames.size(); i < size; i++) {
            String traceStr = ex.frames.get(i).trace;

            if(i == size - 1 && size > 1 && "dalvik.system.NativeStart.main(Native Method)".equalsIgnoreCase(traceStr)) {
                // the trailing NativeStart.main frame is left out of the signature
                continue;
            }

            digest.update(traceStr.getBytes("UTF-8"));
        }
        if(ex.suppressed != null) {
            for (ExceptionInfo exception : ex.suppressed) {
                updateMessageDigest(digest, exception);
            }
        }
        if(ex.cause != null) {
            updateMessageDigest(digest, ex.cause);
        }
    }

    /**
     * Strips volatile parts from a description in a fixed order: UUID-shaped 32-hex-digit groups
     * with optional dashes, "0x" hex literals, "@" hex suffixes, optionally signed integers,
     * "$override", and the contents of UidRecord{...}. Hex literals go before plain digits;
     * otherwise "0x1f" would lose only its digits and leave "xf". Example: "Obj@1a at 0x1f code
     * -42" becomes "Obj at  code ".
     */
    @VisibleForTesting
    public static String normalizeReason(String description) {
        String normalizedDesc = description.replaceAll("(?i)[a-f0-9]{8}-?[a-f0-9]{4}-?[a-f0-9]{4}-?[a-f0-9]{4}-?[a-f0-9]{12}", "");
        normalizedDesc = normalizedDesc.replaceAll("(?i)0x[0-9a-f]+", "");
        normalizedDesc = normalizedDesc.replaceAll("(?i)@[0-9a-f]+", "");
        normalizedDesc = normalizedDesc.replaceAll("-?[0-9]+", "");
        normalizedDesc = normalizedDesc.replaceAll("\\$override", "");
        // Empties whatever sits between "UidRecord{" and the next "}" while keeping both braces;
        // digits are already gone by this step.
        normalizedDesc = normalizedDesc.replaceAll("(?<=UidRecord\\{).+?(?=\\})", "");
        return normalizedDesc;
    }

    /**
     * Returns the SHA-1 of the exception tree as 40 lowercase hex characters, one %02x per digest
     * byte; %02x on a Byte prints its unsigned value, so -1 becomes "ff". When handled is true a
     * "handled" prefix is hashed first, so handled and unhandled occurrences of the same exception
     * get different signatures. Returns null if SHA-1 or UTF-8 is unavailable.
     */
    private String getCrashSignature(ExceptionInfo ex) {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            if(handled) {
                digest.update("handled".getBytes("UTF-8"));
            }

            updateMessageDigest(digest, ex);

            byte[] arr = digest.digest();
            return String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x",
                    arr[0], arr[1], arr[2], arr[3], arr[4], arr[5], arr[6], arr[7], arr[8], arr[9], arr[10], arr[11], arr[12], arr[13], arr[14], arr[15], arr[16], arr[17], arr[18], arr[19]);
        }
        catch (NoSuchAlgorithmException e) {
            return null;
        }
        catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Writes each non-null field under a fixed key; putOpt skips null values such as an unset uuid
     * or a thread's null crashed flag. An exception part-way is logged and the partly filled
     * object is returned. The additionalSignature of each exception node is not part of the
     * output.
     */
    @Override
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        try {
            if (exception != null) {
                object.put("exception", getExceptionInfoJson(exception));
            }
            if (threads != null) {
                JSONArray threadArray = new JSONArray();
                for (int i = 0; i < threads.size(); ++i) {
                    ThreadInfo threadInfo = threads.get(i);
                    JSONObject threadObject = new JSONObject();
                    threadObject.putOpt("name", threadInfo.name);
                    threadObject.putOpt("crashed", threadInfo.crashed);
                    if (threadInfo.frames != null) {
                        threadObject.put("frames", getFramesJson(threadInfo.frames));
                    }
                    threadArray.put(threadObject);
                }
                object.put("threads", threadArray);
            }
            if (signatures != null) {
                object.put("signatures", new JSONArray(signatures));
            }
            object.putOpt("uuid", uuid);
            object.put("handled", handled);
            object.put("timestamp", timestamp);
            object.put("obfuscated", obfuscated);
            object.put("ndkCrash", isNdkCrash);
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return object;
    }

    /**
     * Inverse of toJsonObject. Each key is read only if present, so absent keys leave false, 0 or
     * null. A present key holding the wrong kind of value throws inside the try, which logs the
     * whole JSON and returns null instead of a partial object. Signatures are restored as stored,
     * not recomputed.
     */
    public static CrashInfo fromJsonObject(JSONObject object) {
        if (object == null) {
            return null;
        }
        try {
            CrashInfo crashInfo = new CrashInfo();
            if (object.has("exception")) {
                crashInfo.exception = getExceptionInfo(object.getJSONObject("exception"));
            }
            if (object.has("threads")) {
                JSONArray threadArray = object.getJSONArray("threads");
                crashInfo.threads = new ArrayList<>(threadArray.length());
                for (int i = 0; i < threadArray.length(); ++i) {
                    JSONObject threadObject = threadArray.getJSONObject(i);
                    ThreadInfo threadInfo = new ThreadInfo();
                    if (threadObject.has("name")) {
                        threadInfo.name = threadObject.getString("name");
                    }
                    if (threadObject.has("crashed")) {
                        threadInfo.crashed = threadObject.getBoolean("crashed");
                    }
                    if (threadObject.has("frames")) {
                        threadInfo.frames = getFrames(threadObject.getJSONArray("frames"));
                    }
                    crashInfo.threads.add(threadInfo);
                }
            }
            if (object.has("signatures")) {
                JSONArray signaturesArray = object.getJSONArray("signatures");
                crashInfo.signatures = new ArrayList<>(signaturesArray.length());
                for (int i = 0; i < signaturesArray.length(); ++i) {
                    crashInfo.signatures.add(signaturesArray.getString(i));
                }
            }
            if (object.has("uuid")) {
                crashInfo.uuid = object.getString("uuid");
            }
            if (object.has("handled")) {
                crashInfo.handled = object.getBoolean("handled");
            }
            if (object.has("timestamp")) {
                crashInfo.timestamp = object.getLong("timestamp");
            }
            if (object.has("obfuscated")) {
                crashInfo.obfuscated = object.getBoolean("obfuscated");
            }
            if (object.has("ndkCrash")) {
                crashInfo.isNdkCrash = object.getBoolean("ndkCrash");
            }
            return crashInfo;
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + object.toString(), e);
        }
        return null;
    }

    /**
     * Matches by reference identity, not equals; an empty list gives false.
     */
    private static boolean containsEntryForThread(List<Map.Entry<Thread, StackTraceElement[]>> entrySet,
                                                  Thread thread) {

        for(Map.Entry<Thread, StackTraceElement[]> entry : entrySet) {
            if(entry.getKey() == thread) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds an ExceptionInfo tree recursively through the nested "cause" and "suppressed" keys;
     * parse errors propagate to the catch in fromJsonObject.
     */
    private static ExceptionInfo getExceptionInfo(JSONObject exceptionObject) throws JSONException {
        ExceptionInfo exceptionInfo = new ExceptionInfo();
        if (exceptionObject.has("name")) {
            exceptionInfo.name = exceptionObject.getString("name");
        }
        if (exceptionObject.has("reason")) {
            exceptionInfo.reason = exceptionObject.getString("reason");
        }
        if (exceptionObject.has("frames")) {
            exceptionInfo.frames = getFrames(exceptionObject.getJSONArray("frames"));
        }
        if (exceptionObject.has("cause")) {
            exceptionInfo.cause = getExceptionInfo(exceptionObject.getJSONObject("cause"));
        }
        if (exceptionObject.has("suppressed")) {
            JSONArray suppressedArray = exceptionObject.getJSONArray("suppressed");
            exceptionInfo.suppressed = new ArrayList<>(suppressedArray.length());
            for (int i = 0; i < suppressedArray.length(); ++i) {
                exceptionInfo.suppressed.add(getExceptionInfo(suppressedArray.getJSONObject(i)));
            }
        }
        return exceptionInfo;
    }

    /**
     * A frame object without "count" keeps count 0, not the 1 used at capture time.
     */
    private static ArrayList<FrameInfo> getFrames(JSONArray framesArray) throws JSONException {
        ArrayList<FrameInfo> result = new ArrayList<>(framesArray.length());
        for (int j = 0; j < framesArray.length(); ++j) {
            JSONObject frameObject = framesArray.getJSONObject(j);
            FrameInfo frameInfo = new FrameInfo();
            if (frameObject.has("trace")) {
                frameInfo.trace = frameObject.getString("trace");
            }
            if (frameObject.has("count")) {
                frameInfo.count = frameObject.getInt("count");
            }
            result.add(frameInfo);
        }
        return result;
    }

    /**
     * Serializes name, reason, frames, cause and suppressed recursively, mirroring what
     * getExceptionInfo(JSONObject) reads back.
     */
    private static JSONObject getExceptionInfoJson(ExceptionInfo exception) throws JSONException {
        JSONObject exceptionObject = new JSONObject();
        exceptionObject.putOpt("name", exception.name);
        exceptionObject.putOpt("reason", exception.reason);
        if (exception.frames != null) {
            exceptionObject.put("frames", getFramesJson(exception.frames));
        }
        if (exception.cause != null) {
            JSONObject causeException = getExceptionInfoJson(exception.cause);
            if (causeException != null) {
                exceptionObject.put("cause", causeException);
            }
        }
        if (exception.suppressed != null) {
            JSONArray suppressedArray = new JSONArray();
            for (int i = 0; i < exception.suppressed.size(); ++i) {
                suppressedArray.put(getExceptionInfoJson(exception.suppressed.get(i)));
            }
            exceptionObject.put("suppressed", suppressedArray);
        }
        return exceptionObject;
    }

    private static JSONArray getFramesJson(List<FrameInfo> frames) throws JSONException {
        JSONArray framesArray = new JSONArray();
        for (int frameIndex = 0; frameIndex < frames.size(); ++frameIndex) {
            FrameInfo frame = frames.get(frameIndex);
            JSONObject frameObject = new JSONObject();
            frameObject.putOpt("trace", frame.trace);
            frameObject.put("count", frame.count);
            framesArray.put(frameObject);
        }
        return framesArray;
    }

    @Override
    public String toString() {
        return "CrashInfo{" +
                "exception=" + exception +
                ", threads=" + threads +
                ", uuid='" + uuid + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }

    public static class FrameInfo implements Serializable {
        public String trace;
        /**
         * Number of adjacent identical frames this entry stands for: 1 or more when captured, 0
         * when read from JSON without a count.
         */
        public int count;

        public FrameInfo() {
        }

        @Override
        public String toString() {
            return "FrameInfo{" +
                    "trace='" + trace + '\'' +
                    '}';
        }
    }

    public static class ExceptionInfo implements Serializable {
        public String name;
        public String reason;
        /**
         * Signature extracted from JSON embedded in reason, or "" when there is none; it is hashed
         * into the crash signature.
         */
        public String additionalSignature;
        public ArrayList<FrameInfo> frames;
        public ExceptionInfo cause;
        public ArrayList<ExceptionInfo> suppressed;

        public ExceptionInfo() {
        }

        @Override
        public String toString() {
            return "ExceptionInfo{" +
                    "name='" + name + '\'' +
                    ", reason='" + reason + '\'' +
                    ", frames=" + frames +
                    ", cause=" + cause +
                    '}';
        }
    }

    public static class ThreadInfo implements Serializable {
        public String name;
        /**
         * Boxed so that a thread other than the failed one carries null and is left out of the
         * JSON; fromJsonObject sets it only when the key is present.
         */
        public Boolean crashed;
        public ArrayList<FrameInfo> frames;

        public ThreadInfo() {
        }

        @Override
        public String toString() {
            return "ThreadInfo{" +
                    "name='" + name + '\'' +
                    ", crashed=" + crashed +
                    ", frames=" + frames +
                    '}';
        }
    }
}
