package com.unity3d.player;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * The CPU probe: the feature bits and the processor's name from the CPU description that the
 * system gives (/proc/cpuinfo), and the total memory (/proc/meminfo).
 */
class CpuArch {
    private final String cpuDescription;

    CpuArch() {
        this(read("/proc/cpuinfo"));
    }

    CpuArch(String cpuDescription) {
        this.cpuDescription = cpuDescription;
    }

    /** The CPU feature bits: 2 for VFPv3, 0x20 for 32 double registers. */
    int getCpuFeatures() {
        int features = 0;
        // The spaces at both ends let every flag, the first and the last too, match only as a
        // whole word, so "vfpv3d16" never counts as "vfpv3".
        String list = " " + field(cpuDescription, "Features") + " ";
        if (list.contains(" vfpv3 ")) features |= 2;
        if (list.contains(" vfpd32 ")) features |= 0x20;
        return features;
    }

    /** The processor's name as the description gives it, else the architecture. */
    String getCpuType() {
        String name = field(cpuDescription, "Processor");
        if (name.length() == 0) name = field(cpuDescription, "model name");
        // An empty name means neither field is present or the file could not be read; the system's
        // architecture then stands in.
        return name.length() != 0 ? name : System.getProperty("os.arch");
    }

    /** The total memory in megabytes. */
    int getTotalMemory() {
        String total = field(read("/proc/meminfo"), "MemTotal").replace("kB", "").trim();
        // The figure is in kB: "3903740 kB" gives 3812 MB. A missing field gives 0.
        return total.length() == 0 ? 0 : (int) (Long.parseLong(total) / 1024);
    }

    /** The value of the first "name : value" line with that name, or an empty string. */
    private static String field(String text, String name) {
        for (String line : text.split("\n")) {
            int colon = line.indexOf(':');
            // Lines starting with a colon are skipped, and the name is trimmed, so the tabs before
            // the colon do not matter.
            if (colon > 0 && line.substring(0, colon).trim().equals(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return "";
    }

    private static String read(String path) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // readLine drops the line ends; putting them back keeps the split in field
                // working.
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            // No description: no features, no name, no memory figure.
        }
        return text.toString();
    }
}
