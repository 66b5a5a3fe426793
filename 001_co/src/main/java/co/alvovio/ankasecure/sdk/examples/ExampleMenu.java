/*
 * Interactive console loop that reads a number from standard input and runs the matching
 * scenario's main with no arguments. 22 runs the full ExampleComplete suite, and 0 exits. After
 * every choice except exit and unparsable input it waits for Enter, so the scenario output stays
 * on screen before the menu is printed again.
 */
package co.alvovio.ankasecure.sdk.examples;

import java.util.Scanner;

/**
 * Interactive menu that lets users run the examples individually or in batch.
 */
public final class ExampleMenu {

    private ExampleMenu() {}

    public static void main(String[] args) {

        // The try-with-resources closes the Scanner, and with it System.in, when the loop ends;
        // later reads from standard input in this JVM would then fail.
        try (Scanner scanner = new Scanner(System.in)) {
            boolean quit = false;
            while (!quit) {
                printMenu();
                System.out.print("Choose an example (0 = exit): ");
                int choice;
                try {
                    // Surrounding spaces are trimmed before parsing, so " 3 " selects 3. If
                    // standard input ends, nextLine throws NoSuchElementException, which this loop
                    // does not catch.
                    choice = Integer.parseInt(scanner.nextLine().trim());
                } catch (NumberFormatException nfe) {
                    System.out.println("✗ Please enter a valid number.");
                    // continue skips the Enter pause and prints the menu again at once.
                    continue;
                }

                // Numbers 1 to 21 map directly to the scenario classes. 22 runs the complete
                // suite, and any other number falls to the default message.
                switch (choice) {
                    case 1 -> ExampleScenario1.main(new String[0]);
                    case 2 -> ExampleScenario2.main(new String[0]);
                    case 3 -> ExampleScenario3.main(new String[0]);
                    case 4 -> ExampleScenario4.main(new String[0]);
                    case 5 -> ExampleScenario5.main(new String[0]);
                    case 6 -> ExampleScenario6.main(new String[0]);
                    case 7 -> ExampleScenario7.main(new String[0]);
                    case 8 -> ExampleScenario8.main(new String[0]);
                    case 9 -> ExampleScenario9.main(new String[0]);
                    case 10 -> ExampleScenario10.main(new String[0]);
                    case 11 -> ExampleScenario11.main(new String[0]);
                    case 12 -> ExampleScenario12.main(new String[0]);
                    case 13 -> ExampleScenario13.main(new String[0]);
                    case 14 -> ExampleScenario14.main(new String[0]);
                    case 15 -> ExampleScenario15.main(new String[0]);
                    case 16 -> ExampleScenario16.main(new String[0]);
                    case 17 -> ExampleScenario17.main(new String[0]);
                    case 18 -> ExampleScenario18.main(new String[0]);
                    case 19 -> ExampleScenario19.main(new String[0]);
                    case 20 -> ExampleScenario20.main(new String[0]);
                    case 21 -> ExampleScenario21.main(new String[0]);
                    // Setting quit ends the loop after this pass and also skips the pause below.
                    case 0 -> quit = true;
                    case 22 -> ExampleComplete.main(new String[0]);
                    default -> System.out.println("✗ Unknown selection.");
                }
                // The pause also follows the "Unknown selection" message, not just a completed
                // example.
                if (!quit) {
                    System.out.println("\nPress Enter to continue…");
                    scanner.nextLine();
                }
            }
        }
        // Printed once the loop has ended and the Scanner has been closed.
        System.out.println("Bye!");
    }

    private static void printMenu() {
        // This text block is display only. Its labels do not drive the switch, so a change to the
        // numbering needs both places edited.
        String menu = """
                ========================================
                     AnkaSecure SDK - Example Menu
                ========================================
                1   ExampleScenario1  : Asymmetric Encrypt/Decrypt (Streaming)
                2   ExampleScenario2  : Sign/Verify (Streaming)
                3   ExampleScenario3  : Symmetric Encrypt/Decrypt (Streaming)
                4   ExampleScenario4  : Asymmetric Re-encrypt (Streaming)
                5   ExampleScenario5  : ML-KEM-512 Encrypt/Decrypt (Non-Streaming)
                6   ExampleScenario6  : ML-DSA-87 Sign/Verify (Non-Streaming)
                7   ExampleScenario7  : AES-256 Encrypt/Decrypt (Non-Streaming)
                8   ExampleScenario8  : P-521 -> ML-KEM-768 Re-encrypt (Non-Streaming)
                9   ExampleScenario9  : RSA-2048 -> ML-DSA-65 Re-sign (Non-Streaming)
                10  ExampleScenario10 : Asymmetric Public-Key Utility
                11  ExampleScenario11 : ML-DSA-87 Sign and Verify (Utility)
                12  ExampleScenario12 : Re-sign Stream (RSA-2048 -> FALCON-1024)
                13  ExampleScenario13 : Supported-Algorithm Discovery
                14  ExampleScenario14 : In-memory JWE/JWS Quick-start
                15  ExampleScenario15 : Compact-token Rotation (Re-encrypt)
                16  ExampleScenario16 : Detached-JWS Stream Verification
                17  ExampleScenario17 : Sign-Then-Encrypt Nested Operations (Compact)
                18  ExampleScenario18 : Composite Hybrid Keys (COMPOSITE_KEM_COMBINE + COMPOSITE_SIGNATURE)
                19  ExampleScenario19 : PKCS#7/CMS Structural Analysis
                20  ExampleScenario20 : PKCS#7 -> JOSE Conversion / Migration
                21  ExampleScenario21 : Sign-Then-Encrypt Nested Operations (Streaming)
                22  ExampleComplete   : Run All Examples (Complete Suite with Summary)
                0   Exit
                ========================================""";
        System.out.println(menu);
    }
   
}
