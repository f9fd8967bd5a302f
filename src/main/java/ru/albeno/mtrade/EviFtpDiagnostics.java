/*
 * Keeps a short, timestamped per-thread log of one FTP session by wrapping connect, login,
 * directory change, download and upload calls, recording each attempt and the server reply.
 * Callers call begin with their own list before the wrapped calls and end afterwards. The list,
 * the password to mask and the entry counter live in thread-local slots, so sessions on different
 * threads stay apart. Each wrapper logs a caught IOException and rethrows it, while errors inside
 * logging itself never reach the caller.
 */
package ru.albeno.mtrade;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.net.SocketClient;
import org.apache.commons.net.ftp.FTPClient;

public final class EviFtpDiagnostics {
    /**
     * Per-thread state read by note and clean: target list, password to mask, and entries written
     * so far.
     */
    private static final ThreadLocal<ArrayList<String>> logs = new ThreadLocal<ArrayList<String>>();
    private static final ThreadLocal<String> secrets = new ThreadLocal<String>();
    private static final ThreadLocal<Integer> counts = new ThreadLocal<Integer>();

    /**
     * Drops any password left on this thread and restarts the counter at zero before the header
     * entry, so the 80-entry cap counts per session.
     */
    public static void begin(ArrayList<String> log) {
        logs.set(log);
        secrets.remove();
        counts.set(Integer.valueOf(0));
        note("Диагностика FTP · формат 5 (TN)");
    }

    public static void end() {
        logs.remove();
        secrets.remove();
        counts.remove();
    }

    /**
     * Null gives an empty string. Masking runs before truncation, so a password crossing the
     * 300-character cut is still hidden.
     */
    static String clean(String text) {
        if (text == null) {
            return "";
        }
        String value = text;
        String password = secrets.get();
        if (password != null && password.length() > 0) {
            value = value.replace(password, "[скрыто]");
        }
        value = value.replaceAll("(?i)((?:ftp|ftps|http|https)://)[^\\s/@]+@", "$1[скрыто]@").replaceAll("[\\p{Cntrl}]", " ");
        return value.length() > 300 ? value.substring(0, 300) + "…" : value;
    }

    static void note(String text) {
        // A RuntimeException while logging is swallowed, so diagnostics cannot break the FTP
        // operation.
        try {
            ArrayList<String> log = logs.get();
            Integer count = counts.get();
            // Entries outside a begin/end pair, or past the 80th, are dropped silently.
            if (log == null || count == null || count.intValue() >= 80) {
                return;
            }
            log.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " · " + clean(text));
            counts.set(Integer.valueOf(count.intValue() + 1));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * The reply text goes through clean, so an echoed password is masked; a RuntimeException from
     * the client yields a fixed fallback text.
     */
    static String reply(FTPClient client) {
        try {
            return "FTP " + client.getReplyCode() + " · " + clean(client.getReplyString());
        } catch (RuntimeException ex) {
            return "Ответ FTP недоступен";
        }
    }

    /**
     * Describes a value without showing it: empty for null or "", a warning when trimming would
     * change it (e.g. "user "), otherwise set.
     */
    static String flag(String value) {
        if (value == null || value.length() == 0) {
            return "пусто";
        }
        return value.equals(value.trim()) ? "задано" : "есть пробелы/переносы по краям";
    }

    /**
     * This overload passes no port to the client, yet the entry always states port 21.
     */
    public static void connect(SocketClient client, String host) throws IOException {
        note("Соединение · фактический сервер: " + host + " · порт 21");
        try {
            client.connect(host);
            note("Соединение с сервером установлено");
        } catch (IOException ex) {
            note("Сбой соединения · " + ex.getClass().getSimpleName() + ". Проверьте адрес, сеть и доступность порта; авторизация ещё не выполнялась.");
            throw ex;
        }
    }

    public static void connect(SocketClient client, String host, int port) throws IOException {
        note("Соединение · фактический сервер: " + host + " · порт " + port);
        try {
            client.connect(host, port);
            note("Соединение с сервером установлено");
        } catch (IOException ex) {
            note("Сбой соединения · " + ex.getClass().getSimpleName() + ". Проверьте адрес, сеть и доступность порта; авторизация ещё не выполнялась.");
            throw ex;
        }
    }

    /**
     * The password is stored before the first note, so this entry and all later ones in the
     * session mask it until begin or end clears it.
     */
    public static boolean login(FTPClient client, String user, String password) throws IOException {
        secrets.set(password);
        note("Авторизация · пользователь «" + user + "» (" + flag(user) + "). Пароль: " + flag(password) + "; значение скрыто.");
        try {
            boolean logged = client.login(user, password);
            note((logged ? "Вход выполнен · " : "Вход отклонён · ") + reply(client));
            if (!logged) {
                note("Проверьте логин, пароль и состояние учётной записи. FTP 530 сам по себе не указывает, какое поле неверно.");
            }
            return logged;
        } catch (IOException ex) {
            note("Сбой при авторизации · " + ex.getClass().getSimpleName() + " · " + reply(client));
            throw ex;
        }
    }

    public static boolean directory(FTPClient client, String dir) throws IOException {
        note("Открытие каталога «" + dir + "»");
        try {
            boolean opened = client.changeWorkingDirectory(dir);
            note((opened ? "Каталог открыт · " : "Каталог недоступен · ") + reply(client));
            if (!opened) {
                note("Вход уже выполнен. Проверьте точное имя каталога и права доступа; a4 и a04 различаются.");
            }
            return opened;
        } catch (IOException ex) {
            note("Сбой открытия каталога · " + ex.getClass().getSimpleName() + " · " + reply(client));
            throw ex;
        }
    }

    /**
     * The result of retrieveFile is passed through; the output stream is neither opened nor closed
     * here.
     */
    public static boolean receive(FTPClient client, String file, OutputStream output) throws IOException {
        note("Получение файла «" + file + "»");
        try {
            boolean complete = client.retrieveFile(file, output);
            note((complete ? "Файл получен · " : "Получение не завершено · ") + reply(client));
            return complete;
        } catch (IOException ex) {
            note("Сбой получения файла · " + ex.getClass().getSimpleName() + " · " + reply(client));
            throw ex;
        }
    }

    public static boolean send(FTPClient client, String file, InputStream input) throws IOException {
        note("Передача файла «" + file + "»");
        try {
            boolean complete = client.storeFile(file, input);
            note((complete ? "Файл передан · " : "Передача не завершена · ") + reply(client));
            return complete;
        } catch (IOException ex) {
            note("Сбой передачи файла · " + ex.getClass().getSimpleName() + " · " + reply(client));
            throw ex;
        }
    }
}
