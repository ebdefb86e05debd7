/*
 * Makes random "adjective-noun" names from two word lists on the classpath, picking one line from
 * each. Any word that cannot be read is replaced by a random ten-character string.
 */
package com.mileren.cli.utils.gsctl;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

public class NamesGenerator {

    public static String gen(){
        String adjective = randomWord("adjectives.txt");
        String subject = randomWord("nouns.txt");
        return String.format("%s-%s", adjective, subject);
    }

    private static String randomWord(String resource){
        try {
            try (InputStream stream = NamesGenerator.class.getClassLoader().getResourceAsStream(resource)) {
                // A missing resource falls back to a random string, so gen can return an adjective
                // joined to ten random characters.
                if (stream == null) return randomString();
                try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                    try (BufferedReader buffered = new BufferedReader(reader)) {
                        List<String> list = buffered.lines().collect(Collectors.toList());
                        // An empty file makes nextInt(0) throw, and the outer catch turns that
                        // into the fallback string. A blank line can also be picked.
                        return list.get(new Random().nextInt(list.size()));
                    }
                }
            }
        } catch (Exception ignored){
            return randomString();
        }
    }

    private static String randomString() {
        int leftLimit = 48; // numeral '0'
        int rightLimit = 122; // letter 'z'
        int targetStringLength = 10;
        Random random = new Random();

        return random.ints(leftLimit, rightLimit + 1)
                .filter(i -> (i <= 57 || i >= 65) && (i <= 90 || i >= 97))
                .limit(targetStringLength)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();
    }

}
