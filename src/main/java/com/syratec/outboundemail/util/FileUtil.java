/*
 * Builds a name that no existing file or entry uses by inserting or replacing a bracketed counter
 * before the extensions. The private generic loop rewrites the name until the supplied existence
 * check fails. The String overload checks names through a caller's predicate; the File overload
 * resolves names in the original file's parent directory and checks the file system.
 */
package com.syratec.outboundemail.util;

import java.io.File;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public final class FileUtil {

    /**
     * Matches an optional trailing "[digits]" and an optional run of ".ext" segments at the end:
     * "report.tar.gz" becomes "report[1].tar.gz", "notes" becomes "notes[1]", and
     * "report[1].tar.gz" becomes "report[2].tar.gz".
     */
    private static final Pattern COUNTER_AND_EXTENSION = Pattern.compile("(\\[[0-9]+\\])?((?:\\.[^.]*)+)?$");
    
    private FileUtil() {
    }
        
    /**
     * Counter always starts at 0, so "a[7].txt" is retried as "a[1].txt" first. Candidates [1] to
     * [500] are tried, then it throws if [500] still exists.
     */
    private static <T> T generateFileWithUniqueName(T file, Function<String, T> toObject, Function<T, String> toString, Predicate<T> existenceCheck) {
        int counter = 0;
        while (existenceCheck.test(file)) {
            if (counter == 500) {
                throw new IllegalStateException("Cannot generate unique file name");
            }
            counter++;
            String replacementString = "[" + counter + "]$2";
            String fileName = COUNTER_AND_EXTENSION.matcher(toString.apply(file)).replaceFirst(replacementString);
            file = toObject.apply(fileName);
        }
        return file;
    }

    public static String generateFileWithUniqueName(String fileName, Predicate<String> existenceCheck) {
        return generateFileWithUniqueName(fileName, Function.identity(), Function.identity(), existenceCheck);
    }
    
    public static File generateFileWithUniqueName(File file) {
        return generateFileWithUniqueName(file, name -> new File(file.getParentFile(), name), File::getName, File::exists);
    }
    
}
