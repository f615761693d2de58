/*
 * Runs a command, typically ping, through Runtime.exec, echoes each line of its standard output to
 * the console and waits for it to exit. pingIpAddr reports only whether the exit status was 0.
 * getPingIpAddrResult returns the collected output or a "Fail:" message. Both release the
 * process's streams and destroy it in a finally block via closeProcess.
 */
package com.chinamobile.app.lib.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PingUtil {

    /**
     * @功能: 执行给定的ping命令，判断其是否以状态0退出
     * @param pingCommand
     *            : 要执行的ping命令
     */
    public static boolean pingIpAddr(String pingCommand) {
        boolean flag = false;
        String r;
        Process p = null;
        try {
            // exec splits the command on whitespace, so quoted arguments are not kept together.
            p = Runtime.getRuntime().exec(pingCommand);
            r = "";
            int status = 0;

            // 读取命令输出
            BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // Output is read fully before waitFor so that a child filling its output pipe does not
            // block the wait.
            String line = buf.readLine();
            while (line != null) {
                r += line;
                System.out.println(line);
                line = buf.readLine();
            }

            status = p.waitFor();

            if (status == 0) {
                System.out.println("Ping 成功!!!");
                flag = true;
            }

        } catch (IOException | InterruptedException e) {
            // An exec or read failure, or an interruption, returns false.
            flag = false;
        } finally {
            closeProcess(p);
        }

        return flag;
    }

    /**
     * @功能: 执行给定的ping命令并返回其输出
     * @param pingCommand
     *            : 要执行的ping命令
     * @return 命令输出，失败时返回以"Fail:"开头的说明
     */
    public static String getPingIpAddrResult(String pingCommand) {
        String r = "";
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(pingCommand);
            r = "";
            int status = 0;

            // 读取命令输出
            BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = buf.readLine();
            while (line != null) {
                // Lines are joined with no separator.
                r += line;
                System.out.println(line);
                line = buf.readLine();
            }

            status = p.waitFor();

            if (status == 0) {
                System.out.println("Ping 成功!!!");
            } else {
                // A nonzero exit discards the collected output.
                r = "Fail: IP addr not reachable";
            }

        } catch (IOException e) {
            r = "Fail: IOException";
        } catch (InterruptedException e) {
            r = "Fail: InterruptedException";
        } finally {
            closeProcess(p);
        }

        return r;
    }

    private static void closeProcess(Process p) {
        // p stays null when exec throws, so there is nothing to release.
        if (p == null) {
            return;
        }
        try { p.getOutputStream().close(); } catch (IOException ignored) { }
        try { p.getInputStream().close(); } catch (IOException ignored) { }
        try { p.getErrorStream().close(); } catch (IOException ignored) { }
        p.destroy();
    }

    public static void main(String[] args) {
    }

}
