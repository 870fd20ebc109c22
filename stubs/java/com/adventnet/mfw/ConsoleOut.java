// Stand-in for the host framework's console writer.
package com.adventnet.mfw;

public class ConsoleOut {

    public static void print(String text) {
        System.out.print(text);
        System.out.flush();
    }

    public static void println(String text) {
        System.out.println(text);
    }
}
