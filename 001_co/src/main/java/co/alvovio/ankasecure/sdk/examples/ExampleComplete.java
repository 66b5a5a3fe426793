/*
 * Runs scenarios 1 to 21 in order by calling each one's main, then prints a summary. runExample
 * times one scenario, catches any Exception it throws and returns an ExampleResult. main gathers
 * the 21 results and the total wall time and passes them to printSummary. printSummary prints the
 * counts, pass rate, failure details and the five slowest runs. The scenarios share this JVM and
 * its standard output, so their own output is mixed in with the runner's status lines.
 */
package co.alvovio.ankasecure.sdk.examples;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Complete Example Runner - Executes all example scenarios sequentially.
 * 
 * This utility provides a unified way to run all Examples with:
 * - Pass/fail tracking for each example
 * - Comprehensive execution summary
 * - Performance metrics for each scenario
 * - Detailed failure reporting
 * 
 * Note: This is NOT part of scenario numbering; it's a meta-runner for all examples.
 */
public final class ExampleComplete {
    
    /**
     * Box-drawing lines, 80 characters each, used as heavy and light separators in the header and
     * summary.
     */
    private static final String SEPARATOR = "═".repeat(80);
    private static final String LINE = "─".repeat(80);
    
    private ExampleComplete() {
        // Utility class
    }
    
    public static void main(String[] args) {
        printHeader();
        
        List<ExampleResult> results = new ArrayList<>();
        Instant overallStart = Instant.now();
        
        // Run all examples
        for (int i = 1; i <= 21; i++) {
            // The bound of 21 must match the switch cases in runExample and the "21" in the
            // printed text; a scenario added later needs all three changed.
            ExampleResult result = runExample(i);
            results.add(result);
        }
        
        Instant overallEnd = Instant.now();
        printSummary(results, Duration.between(overallStart, overallEnd).toMillis());
    }
    
    private static void printHeader() {
        System.out.println("\n" + SEPARATOR);
        System.out.println("  AnkaSecure SDK - Complete Example Suite Runner");
        System.out.println(SEPARATOR);
        System.out.println("Running all 21 example scenarios...");
        System.out.println(LINE + "\n");
    }
    
    /**
     * The "[ n/21]" prefix goes out with printf and no newline, so PASS or FAIL ends the same
     * console line once the scenario's own output is done.
     */
    private static ExampleResult runExample(int number) {
        String scenarioName = "ExampleScenario" + number;
        
        System.out.printf("[%2d/21] Running %s... ", number, scenarioName);
        
        Instant start = Instant.now();
        boolean success = false;
        String errorMessage = null;
        
        try {
            // Execute the scenario based on number
            switch (number) {
                // Each case passes an empty argument array. Only Exception is caught below, so an
                // Error thrown by a scenario leaves runExample and stops the whole run.
                case 1: ExampleScenario1.main(new String[0]); break;
                case 2: ExampleScenario2.main(new String[0]); break;
                case 3: ExampleScenario3.main(new String[0]); break;
                case 4: ExampleScenario4.main(new String[0]); break;
                case 5: ExampleScenario5.main(new String[0]); break;
                case 6: ExampleScenario6.main(new String[0]); break;
                case 7: ExampleScenario7.main(new String[0]); break;
                case 8: ExampleScenario8.main(new String[0]); break;
                case 9: ExampleScenario9.main(new String[0]); break;
                case 10: ExampleScenario10.main(new String[0]); break;
                case 11: ExampleScenario11.main(new String[0]); break;
                case 12: ExampleScenario12.main(new String[0]); break;
                case 13: ExampleScenario13.main(new String[0]); break;
                case 14: ExampleScenario14.main(new String[0]); break;
                case 15: ExampleScenario15.main(new String[0]); break;
                case 16: ExampleScenario16.main(new String[0]); break;
                case 17: ExampleScenario17.main(new String[0]); break;
                case 18: ExampleScenario18.main(new String[0]); break;
                case 19: ExampleScenario19.main(new String[0]); break;
                case 20: ExampleScenario20.main(new String[0]); break;
                case 21: ExampleScenario21.main(new String[0]); break;
                default:
                    errorMessage = "Unknown scenario number: " + number;
                    break;
            }
            // Reached only when the switch returns normally. A scenario that handles its own
            // failures without throwing is counted as a pass.
            success = true;
            System.out.println("✓ PASS");
        } catch (Exception e) {
            // getMessage can be null, in which case the stored text ends with "null".
            errorMessage = e.getClass().getSimpleName() + ": " + e.getMessage();
            System.out.println("✗ FAIL - " + e.getClass().getSimpleName());
        }
        
        Instant end = Instant.now();
        // The timing covers the scenario and all of its console output, because both happen
        // between start and end.
        long durationMs = Duration.between(start, end).toMillis();
        
        return new ExampleResult(number, scenarioName, success, durationMs, errorMessage);
    }
    
    private static void printSummary(List<ExampleResult> results, long totalDurationMs) {
        System.out.println("\n" + SEPARATOR);
        System.out.println("  EXECUTION SUMMARY");
        System.out.println(SEPARATOR);
        
        // The rate is computed in double: 19 passes out of 21 gives 19 * 100.0 / 21 = 90.476,
        // printed as "90.5%". main always supplies 21 results, so the divisor is never zero.
        long passed = results.stream().filter(r -> r.success).count();
        long failed = results.size() - passed;
        double successRate = (passed * 100.0) / results.size();
        
        System.out.printf("Total Examples:  %2d%n", results.size());
        System.out.printf("Passed:          %2d (%.1f%%)%n", passed, successRate);
        System.out.printf("Failed:          %2d%n", failed);
        System.out.printf("Total Duration:  %.2f seconds%n", totalDurationMs / 1000.0);
        // The average is the total wall time divided by the result count, for example 42,000 ms
        // over 21 gives 2.00 seconds.
        System.out.printf("Average Time:    %.2f seconds%n", (totalDurationMs / 1000.0) / results.size());
        
        if (failed > 0) {
            System.out.println("\n" + LINE);
            System.out.println("Failed Examples:");
            System.out.println(LINE);
            
            for (ExampleResult result : results) {
                if (!result.success) {
                    System.out.printf("  [%2d] %s%n", result.number, result.name);
                    System.out.printf("       Error: %s%n", result.errorMessage);
                    System.out.printf("       Duration: %.2f seconds%n", result.durationMs / 1000.0);
                }
            }
        }
        
        // Performance breakdown
        System.out.println("\n" + LINE);
        System.out.println("Top 5 Slowest Examples:");
        System.out.println(LINE);
        
        // The sort is descending by duration and limited to five entries. Stream.sorted is stable
        // on this ordered list, so equal durations keep scenario order.
        results.stream()
                .sorted((a, b) -> Long.compare(b.durationMs, a.durationMs))
                .limit(5)
                .forEach(r -> System.out.printf("  [%2d] %s - %.2f seconds %s%n", 
                        r.number, r.name, r.durationMs / 1000.0, r.success ? "✓" : "✗"));
        
        System.out.println("\n" + SEPARATOR);
        if (failed == 0) {
            System.out.println("  ✓ ALL EXAMPLES PASSED SUCCESSFULLY!");
        } else {
            System.out.printf("  ⚠ %d EXAMPLE(S) FAILED - Review details above%n", failed);
        }
        System.out.println(SEPARATOR + "\n");
    }
    
    /**
     * Result container for a single example execution.
     */
    private static class ExampleResult {
        /**
         * All fields are set once in the constructor; errorMessage stays null for passes.
         */
        final int number;
        final String name;
        final boolean success;
        final long durationMs;
        final String errorMessage;
        
        ExampleResult(int number, String name, boolean success, long durationMs, String errorMessage) {
            this.number = number;
            this.name = name;
            this.success = success;
            this.durationMs = durationMs;
            this.errorMessage = errorMessage;
        }
    }
}
