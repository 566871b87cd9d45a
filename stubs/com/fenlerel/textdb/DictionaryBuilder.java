/*
 * Stand-in for the dictionary maker's tools, which this code does not hold. From a plain text it
 * builds a Kneser-Ney text dictionary as the download server hands it out: <name>.conf with the
 * DbConstants keys, and <name>_1.tdb, <name>_2.tdb and <name>_3.tdb with the entries that
 * TextNgramDatabase reads, in the table layout that FrontCoding reads.
 */
package com.fenlerel.textdb;

import com.fenlerel.inputmethod.predictive.context.Language;
import com.fenlerel.inputmethod.predictive.context.Token;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DictionaryBuilder {

    /**
     * Strings per bucket; small, so that short texts fill several buckets.
     */
    public static final int BUCKET_SIZE = 16;

    private static final String[] SUFFIXES = { ".conf", "_1.tdb", "_2.tdb", "_3.tdb" };

    /**
     * Builds the dictionary in dir and zips it there as pred_kn_<name>_<version>.zip.
     */
    public static File buildZip(String text, Language language, String name, int version,
            File dir) throws IOException {
        File work = new File(dir, name + "_" + version);
        build(text, language, name, work);
        File zip = new File(dir, "pred_kn_" + name + "_" + version + ".zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (int i = 0; i < SUFFIXES.length; i++) {
            File file = new File(work, name + SUFFIXES[i]);
            out.putNextEntry(new ZipEntry(file.getName()));
            Files.copy(file.toPath(), out);
            out.closeEntry();
            file.delete();
        }
        out.close();
        work.delete();
        return zip;
    }

    /**
     * Writes <name>.conf and the three tables into dir. N-grams stay within a sentence and skip
     * what is no word, as TextContext does.
     */
    public static void build(String text, Language language, String name, File dir)
            throws IOException {
        Map[] counts = { new HashMap(), new HashMap(), new HashMap() };
        Map starts = new LinkedHashMap();
        Map mids = new LinkedHashMap();
        List sentence = new ArrayList();
        List tokens = Token.tokenize(text, language);
        for (int t = 0; t <= tokens.size(); t++) {
            Token token = t < tokens.size() ? (Token) tokens.get(t) : null;
            if (token != null && token.isWord()) {
                String word = token.getText();
                int n = sentence.size();
                add(n == 0 ? starts : mids, word, 1);
                sentence.add(word);
                for (int order = 1; order <= 3 && order <= n + 1; order++) {
                    add(counts[order - 1], join(sentence.subList(n + 1 - order, n + 1)), 1);
                }
            } else if (token == null || token.isBoundary()) {
                sentence.clear();
            }
        }

        float[][] discounts = new float[3][];
        for (int order = 1; order <= 3; order++) {
            discounts[order - 1] = discounts(counts[order - 1]);
        }
        // Unigram fields: continuation count, count, count and discount mass of the bigrams it
        // starts, continuation count and its discount mass of those bigrams.
        Map[] unigram = { new HashMap(), counts[0], new HashMap(), new HashMap(), new HashMap(),
                new HashMap() };
        // Bigram fields: continuation count, count, count and discount mass of the trigrams it
        // starts.
        Map[] bigram = { new HashMap(), counts[1], new HashMap(), new HashMap() };
        for (Iterator i = counts[2].entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String[] words = ((String) entry.getKey()).split("\\|");
            int count = ((Number) entry.getValue()).intValue();
            add(bigram[0], words[1] + "|" + words[2], 1);
            add(bigram[2], words[0] + "|" + words[1], count);
            add(bigram[3], words[0] + "|" + words[1], discount(discounts[2], count));
        }
        for (Iterator i = counts[1].entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String key = (String) entry.getKey();
            String[] words = key.split("\\|");
            int count = ((Number) entry.getValue()).intValue();
            int continuations = get(bigram[0], key).intValue();
            add(unigram[0], words[1], 1);
            add(unigram[2], words[0], count);
            add(unigram[3], words[0], discount(discounts[1], count));
            add(unigram[4], words[0], continuations);
            add(unigram[5], words[0], discount(discounts[1], continuations));
        }

        dir.mkdirs();
        int total = sum(counts[0]);
        writeTable(new File(dir, name + "_1.tdb"), entries(unigram), BUCKET_SIZE, total);
        writeTable(new File(dir, name + "_2.tdb"), entries(bigram), BUCKET_SIZE, sum(counts[1]));
        writeTable(new File(dir, name + "_3.tdb"), entries(new Map[] { counts[2] }), BUCKET_SIZE,
                sum(counts[2]));

        StringBuilder discountsValue = new StringBuilder("3");
        for (int order = 0; order < 3; order++) {
            for (int k = 1; k <= 3; k++) {
                discountsValue.append('|').append(discounts[order][k]);
            }
        }
        Properties conf = new Properties();
        conf.setProperty("algorithm", "kn");
        conf.setProperty("kneser_ney_discounts", discountsValue.toString());
        conf.setProperty("unigram_counts_sum", String.valueOf(total));
        conf.setProperty("unigram_cont_counts_sum", String.valueOf(sum(unigram[0])));
        conf.setProperty("initial_starts", join(byCount(starts)));
        conf.setProperty("initial_most", join(byCount(mids)));
        conf.setProperty("deltas", deltas(counts, total));
        OutputStreamWriter writer = new OutputStreamWriter(
                new FileOutputStream(new File(dir, name + ".conf")), "utf8");
        conf.store(writer, null);
        writer.close();
    }

    /**
     * Modified Kneser-Ney discounts for counts 1, 2 and 3 or more, from how many n-grams of the
     * order are seen once to four times; each is kept below the one before plus 0.5, so that an
     * n-gram seen more often never keeps less than one seen less often.
     */
    private static float[] discounts(Map counts) {
        int[] n = new int[5];
        for (Iterator i = counts.values().iterator(); i.hasNext();) {
            int count = ((Number) i.next()).intValue();
            if (count <= 4) {
                n[count]++;
            }
        }
        double y = n[1] + 2 * n[2] == 0 ? 0.5 : (double) n[1] / (n[1] + 2 * n[2]);
        float[] result = new float[4];
        for (int k = 1; k <= 3; k++) {
            double d = n[k] == 0 ? y : k - (k + 1) * y * n[k + 1] / n[k];
            double upper = k == 1 ? 1 : result[k - 1] + 0.5;
            result[k] = (float) Math.max(0, Math.min(upper, d));
        }
        return result;
    }

    private static float discount(float[] discounts, int count) {
        return count <= 0 ? 0 : discounts[Math.min(count, 3)];
    }

    /**
     * Unigram, bigram and trigram weights by deleted interpolation: each trigram votes, with its
     * count, for the order whose estimate without that trigram is highest.
     */
    private static String deltas(Map[] counts, int total) {
        double[] lambdas = new double[3];
        for (Iterator i = counts[2].entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String[] words = ((String) entry.getKey()).split("\\|");
            int count = ((Number) entry.getValue()).intValue();
            double[] estimates = {
                ratio(get(counts[0], words[2]).intValue() - 1, total - 1),
                ratio(get(counts[1], words[1] + "|" + words[2]).intValue() - 1,
                        get(counts[0], words[1]).intValue() - 1),
                ratio(count - 1, get(counts[1], words[0] + "|" + words[1]).intValue() - 1) };
            int best = 0;
            for (int k = 1; k < 3; k++) {
                if (estimates[k] > estimates[best]) {
                    best = k;
                }
            }
            lambdas[best] += count;
        }
        double sum = lambdas[0] + lambdas[1] + lambdas[2];
        return sum == 0 ? "0.01 0.1 0.89" :
            (lambdas[0] / sum) + " " + (lambdas[1] / sum) + " " + (lambdas[2] / sum);
    }

    private static double ratio(int numerator, int denominator) {
        return denominator > 0 ? (double) numerator / denominator : 0;
    }

    /**
     * Each key followed by its fields joined by "|", sorted by key as FrontCoding searches them.
     * The keys are those of the count field: field 1, or the trigrams' only field.
     */
    private static List entries(Map[] fields) {
        List result = new ArrayList();
        for (Iterator i = fields[1 % fields.length].keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            StringBuilder entry = new StringBuilder(key);
            for (int f = 0; f < fields.length; f++) {
                entry.append(f == 0 ? "" : "|").append(get(fields[f], key));
            }
            result.add(entry.toString());
        }
        Collections.sort(result, new Comparator() {
            public int compare(Object a, Object b) {
                return FrontCoding.keyOf((String) a).compareTo(FrontCoding.keyOf((String) b));
            }
        });
        return result;
    }

    /**
     * Writes strings, sorted by key, in FrontCoding's layout: a ContainerFile holding properties,
     * beginners (bucket 0's is empty so that every key finds a bucket; a last line stands for the
     * end), jumpers (each bucket's offset in dict) and dict (the zipped buckets).
     */
    public static void writeTable(File file, List strings, int bucketSize, long sumCounts)
            throws IOException {
        writeTable(file, strings, bucketSize, sumCounts, true);
    }

    /**
     * As above; without compression each bucket is stored as it is, not zipped.
     */
    public static void writeTable(File file, List strings, int bucketSize, long sumCounts,
            boolean compressed) throws IOException {
        ByteArrayOutputStream dict = new ByteArrayOutputStream();
        ByteArrayOutputStream jumpers = new ByteArrayOutputStream();
        DataOutputStream jumpersOut = new DataOutputStream(jumpers);
        StringBuilder beginners = new StringBuilder();
        int buckets = 0;
        int maxBucketSize = 0;
        do {
            int from = buckets * bucketSize;
            List bucket = strings.subList(from, Math.min(strings.size(), from + bucketSize));
            jumpersOut.writeInt(dict.size());
            beginners.append(from == 0 ? "" : FrontCoding.keyOf((String) bucket.get(0)))
                    .append('\n');
            byte[] zipped = zipBucket(bucket, compressed);
            dict.write(zipped);
            maxBucketSize = Math.max(maxBucketSize, zipped.length);
            buckets++;
        } while (buckets * bucketSize < strings.size());
        beginners.append('\uffff');

        Properties properties = new Properties();
        properties.setProperty("BUCKET_COMPRESSION", String.valueOf(compressed));
        properties.setProperty("FRONT_CODING", "true");
        properties.setProperty("DICT_SIZE", String.valueOf(dict.size()));
        properties.setProperty("NUM_STRINGS", String.valueOf(strings.size()));
        properties.setProperty("NUM_BUCKETS", String.valueOf(buckets));
        properties.setProperty("BUCKET_SIZE", String.valueOf(bucketSize));
        properties.setProperty("MAX_BUCKET_SIZE", String.valueOf(maxBucketSize));
        properties.setProperty("SUM_COUNTS", String.valueOf(sumCounts));
        ByteArrayOutputStream props = new ByteArrayOutputStream();
        properties.store(props, null);

        String[] names = { "properties", "beginners", "jumpers", "dict" };
        byte[][] data = { props.toByteArray(), beginners.toString().getBytes("UTF-8"),
                jumpers.toByteArray(), dict.toByteArray() };
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        long offset = 8;
        for (int i = 0; i < data.length; i++) {
            offset += data[i].length;
        }
        out.writeLong(offset);
        for (int i = 0; i < data.length; i++) {
            out.write(data[i]);
        }
        offset = 8;
        for (int i = 0; i < data.length; i++) {
            out.writeLong(offset);
            out.writeInt(data[i].length);
            out.writeInt(names[i].getBytes().length);
            out.write(names[i].getBytes());
            offset += data[i].length;
        }
        out.writeLong(-1);
        out.close();
    }

    /**
     * The bucket layout FrontCoding decodes, in a zip of one entry when compressed.
     */
    private static byte[] zipBucket(List bucket, boolean compressed) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!compressed) {
            writeBucket(bucket, new DataOutputStream(bytes));
            return bytes.toByteArray();
        }
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("bucket"));
        writeBucket(bucket, new DataOutputStream(zip));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    private static void writeBucket(List bucket, DataOutputStream out) throws IOException {
        out.writeShort(bucket.size());
        String previous = "";
        for (Iterator i = bucket.iterator(); i.hasNext();) {
            String string = (String) i.next();
            int shared = 0;
            while (shared < Math.min(previous.length(), string.length())
                    && previous.charAt(shared) == string.charAt(shared)) {
                shared++;
            }
            out.writeShort(shared);
            out.writeUTF(string.substring(shared));
            previous = string;
        }
        out.flush();
    }

    private static void add(Map map, String key, Number value) {
        Number old = (Number) map.get(key);
        map.put(key, value instanceof Float || old instanceof Float ?
                (Number) Float.valueOf((old == null ? 0 : old.floatValue()) + value.floatValue()) :
                (Number) Integer.valueOf((old == null ? 0 : old.intValue()) + value.intValue()));
    }

    private static Number get(Map map, String key) {
        Number value = (Number) map.get(key);
        return value == null ? Integer.valueOf(0) : value;
    }

    private static int sum(Map map) {
        int sum = 0;
        for (Iterator i = map.values().iterator(); i.hasNext();) {
            sum += ((Number) i.next()).intValue();
        }
        return sum;
    }

    /**
     * Keys by falling count; equal counts keep their first-seen order.
     */
    private static List byCount(final Map counts) {
        List keys = new ArrayList(counts.keySet());
        Collections.sort(keys, new Comparator() {
            public int compare(Object a, Object b) {
                return ((Integer) counts.get(b)).intValue() - ((Integer) counts.get(a)).intValue();
            }
        });
        return keys;
    }

    private static String join(List words) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < words.size(); i++) {
            joined.append(i == 0 ? "" : "|").append(words.get(i));
        }
        return joined.toString();
    }
}
