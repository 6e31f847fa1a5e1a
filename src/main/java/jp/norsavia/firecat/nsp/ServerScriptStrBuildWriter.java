/*
 * Emits script text as a chain of + "..." pieces that the caller opens, e.g. with String
 * server_script = "", and closes with a semicolon. chars_accumulated_count persists across println
 * calls, so the limit bounds each generated statement rather than each input string. When the
 * limit is reached, a new server_script = server_script + "..." assignment starts. The raw print
 * methods bypass the counter.
 */
package jp.norsavia.firecat.nsp;

import java.io.PrintWriter;

/**
 * Writes server script into generated java source as string concatenations,
 * splitting the text so that no single part exceeds the accumulation limit.
 */
public class ServerScriptStrBuildWriter
{
    private PrintWriter printWriter = null;

    private int chars_accumulation_limit = 10000;

    private int chars_accumulated_count = 0;

    private String server_script_variable_name = "server_script";

    public ServerScriptStrBuildWriter(PrintWriter printWriter, String server_script_variable_name)
    {
        this(printWriter, server_script_variable_name, 10000);
    }

    public ServerScriptStrBuildWriter(PrintWriter printWriter, String server_script_variable_name, int chars_accumulation_limit)
    {
        this.printWriter = printWriter;
        this.server_script_variable_name = server_script_variable_name;
        this.chars_accumulation_limit = chars_accumulation_limit;
    }

    /**
     * param_str goes verbatim inside a Java string literal, so it must already be escaped; a null
     * string writes nothing, not even tab_str.
     */
    public void println(String tab_str, String param_str, String debug_info)
    {
        if (param_str == null)
            return;
        // One extra character is counted for the \n escape appended at the end. Example with limit
        // 10 and an empty statement: the 15-character abcdefghijklmno counts as 16. The first pass
        // writes + "abcdefghij". The second closes the quote, starts ; server_script =
        // server_script + " and writes klmno. Then \n" and debug_info follow.
        int str_char_count = param_str.length() + 1;
        int str_chars_remaining = str_char_count;
        int str_read_ptr = 0;
        printWriter.print(tab_str);
        while(str_read_ptr < str_char_count)
        {
            int available_chunk_length = chars_accumulation_limit - chars_accumulated_count;
            // A split chunk always leaves the counter at the limit, so this branch follows every
            // split; a string that starts exactly at the limit needs no closing quote.
            if (available_chunk_length == 0)
            {
                if (str_read_ptr != 0)
                    printWriter.print("\"");
                printWriter.print((new StringBuilder("; ")).append(server_script_variable_name).append(" = ").append(server_script_variable_name).append(" + \"").toString());
                chars_accumulated_count = 0;
                available_chunk_length = chars_accumulation_limit;
            } else
            {
                printWriter.print("+ \"");
            }

            int print_chunk_length = available_chunk_length;
            if (available_chunk_length >= str_chars_remaining)
            {
                print_chunk_length = str_chars_remaining;
                // Writes one character fewer than counted, because the reserved slot is the final
                // \n.
                printWriter.write(param_str, str_read_ptr, print_chunk_length - 1);
            } else
            {
                // do not split an escape sequence between two chunks
                char last_char = param_str.charAt((str_read_ptr + print_chunk_length) - 1);
                // A trailing run of an odd number of backslashes would end the chunk inside an
                // unfinished escape. The chunk therefore shrinks by one, and the counter is bumped
                // so it still reaches the limit. An even run is made of complete escapes and is
                // left alone.
                if (last_char == '\\')
                {
                    int slash_char_count = 1;
                    for (int i = (str_read_ptr + print_chunk_length) - 2; i >= str_read_ptr && param_str.charAt(i) == '\\'; i--)
                        slash_char_count++;

                    if (slash_char_count % 2 != 0)
                    {
                        print_chunk_length--;
                        chars_accumulated_count++;
                    }
                }
                printWriter.write(param_str, str_read_ptr, print_chunk_length);
            }
            str_read_ptr += print_chunk_length;
            str_chars_remaining -= print_chunk_length;
            chars_accumulated_count += print_chunk_length;
        }
        printWriter.print("\\n\"");
        printWriter.println(debug_info);
    }

    public void printRaw(String param_str)
    {
        printWriter.print(param_str);
    }

    public void printlnRaw(String param_str)
    {
        printWriter.println(param_str);
    }

    public void printlnRaw()
    {
        printWriter.println();
    }

    public static void main(String args[])
    {
        // Demo with a limit of 10, so splits and a chunk ending in backslashes show on standard
        // output.
        ServerScriptStrBuildWriter buildWriter = new ServerScriptStrBuildWriter(new PrintWriter(System.out, true), "server_script", 10);

        String test_str = "12345678\\\\12345678901234567890123456789012345678\\";
        String debug_info = " // DEBUG_INFO";
        buildWriter.printlnRaw("\t\t\t\tString server_script = \"\"");
        buildWriter.println("\t\t\t\t", test_str, debug_info);
        buildWriter.println("\t\t\t\t", test_str, debug_info);
        buildWriter.printlnRaw("\t\t\t\t;");
    }
}
