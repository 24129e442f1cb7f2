package com.telnolia.commons.utils.dump;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gera DUMP.
 * 
 */
public final class ThreadDumpUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ThreadDumpUtil.class);

    private ThreadDumpUtil() {
    }

    /**
     * Cria dump utilizando o MBeanServer de acordo com o MBean.
     * 
     * @param mBeanName
     *            Nome do MBean que gerara o dump de threads.
     * @return O dump de threads.
     */
    public static String createDumpByMBean(String mBeanName) {
        String result = null;
        // Uses the first MBeanServer registered in this JVM. If none has been created yet, the
        // list is empty and get(0) throws.
        MBeanServer mbs = MBeanServerFactory.findMBeanServer(null).get(0);
        ObjectName mBean = null;

        // Any failure here, such as the class being absent or the name already registered on an
        // earlier call, is only logged and does not stop the dump.
        try {
            /* Registra o MBean do JRockit, se estiver disponivel. */
            mbs.registerMBean(Class.forName("oracle.jrockit.management.JRockitConsole").newInstance(), new ObjectName(
                    "oracle.jrockit.management:type=JRockitConsole"));
        } catch (Exception e) {
            LOG.debug("N\u00c3\u00a3o conseguiu registrar oracle.jrockit.management.JRockitConsole: " + e.getMessage());
        }

        try {
            mBean = new ObjectName(mBeanName);
            // The signature array must match the operation's parameter types, so the single String
            // argument is declared as java.lang.String.
            result = (String) mbs.invoke(mBean, "execute", new Object[] { "print_threads" },
                    new String[] { "java.lang.String" });
        } catch (Exception e) {
            LOG.warn("N\u00c3\u00a3o conseguiu gerar Dump com MBeanServer, chamando m\u00c3\u00a9todo createDump()", e);
        }
        // Null when the name is malformed or the invocation fails, so callers must handle a null
        // dump.
        return result;
    }

    /**
     * Guarda o dump no disco.
     * 
     * @param dump
     *            Texto com Dump.
     * @param dumpMaxFiles
     *            Quantidade máxima de arquivos a possuir no servidor
     * @param destFileFolder
     *            Pasta onde o dump será gravado
     * 
     */
    public static void saveDump(String dump, int dumpMaxFiles, String destFileFolder) {
        FileOutputStream output = null;
        LOG.info("Criando Thread Dump.");
        LOG.info("Valor m\u00c3\u00a1ximo setado para gera\u00c3\u00a7\u00c3\u00a3o de dump: " + dumpMaxFiles);
        File dumpDir = new File(destFileFolder);
        if (!dumpDir.exists()) {
            LOG.info("Diret\u00c3\u00b3rio dumps n\u00c3\u00a3o existe. Criando diret\u00c3\u00b3rio dumps.");
            dumpDir.mkdirs();
        }
        // Every entry in the folder counts, not only dump files. Enough of the oldest are removed
        // to leave room for the new one: with 10 files and a maximum of 10, qtd is 1, leaving 9
        // plus the new file.
        if (dumpDir.listFiles().length >= dumpMaxFiles) {
            int qtd = dumpDir.listFiles().length + 1 - dumpMaxFiles;
            LOG.info("Quantidade de arquivos sendo eliminados da pasta dumps:" + qtd);
            if (qtd > 0) {
                deleteLastDump(dumpDir, qtd);
            }
        }
        // The fixed en-US locale keeps the name in ASCII digits. Names resolve to the second, so
        // two dumps in the same second share a file and the later one overwrites it.
        SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", new Locale("en", "US"));
        String timestamp = sdfTime.format(new Date());
        String name = "dump_" + timestamp + ".txt";
        File file = new File(dumpDir, name);
        try {
            output = new FileOutputStream(file);
            // Encodes with the platform default charset.
            output.write(dump.getBytes());
            output.flush();
        } catch (FileNotFoundException fileNotFound) {
            LOG.error("N\u00c3\u00a3o encontrou o arquivo.", fileNotFound);
        } catch (IOException ioEx) {
            LOG.error("N\u00c3\u00a3o conseguiu executar a opera\u00c3\u00a7\u00c3\u00a3o de escrita para o arquivo.", ioEx);
        } finally {
            // utiliza se o try, catch e finally para fechar a operação de
            // escrita se tem alguma exception.
            if (output != null) {
                // Closed in finally so the handle is released even when the write fails.
                try {
                    output.close();
                } catch (IOException ioExcep) {
                    LOG.error("N\u00c3\u00a3o conseguiu fechar a opera\u00c3\u00a7\u00c3\u00a3o.", ioExcep);
                }
            }
        }
    }

    /**
     * Cria dump por meio de Thread.
     * 
     * @return O dump em forma de String.
     */
    public static String createManualDump() {
        // A snapshot of all live threads. Map order is unspecified, so thread order can differ
        // between calls. Each block reads like "main [id=1, RUNNABLE]:" followed by indented
        // frames.
        Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();

        Iterator<Map.Entry<Thread, StackTraceElement[]>> iterator = traces.entrySet().iterator();
        StringBuilder strBuilder = new StringBuilder();
        while (iterator.hasNext()) {
            Map.Entry<Thread, StackTraceElement[]> pairs = iterator.next();
            Thread thr = pairs.getKey();
            StackTraceElement[] elements = pairs.getValue();
            strBuilder.append(thr.getName()).append(" [id=").append(thr.getId()).append(", ").append(thr.getState())
                    .append("]:\n");

            for (StackTraceElement stackTraceElement : elements) {
                strBuilder.append("  ").append(stackTraceElement).append(" \n");
            }
        }
        return strBuilder.toString();
    }

    /*
     * Deleta os dumps mais antigos para liberar espaço em disco.
     */
    private static void deleteLastDump(File dumpDir, int qtd) {
        File[] files = dumpDir.listFiles();
        ArrayList<File> arrayFiles = new ArrayList<File>();
        for (File file : files) {
            arrayFiles.add(file);
        }
        // Sorts oldest first by modification time, so the first qtd entries are the ones removed.
        Collections.sort(arrayFiles, new Comparator<File>() {

            @Override
            public int compare(File first, File second) {
                return Long.compare(first.lastModified(), second.lastModified());
            }
        });

        for (int i = 0; i < qtd; i++) {

            File fileDelete = createFileToDelete(dumpDir, arrayFiles.get(i).getName());
            LOG.debug("Eliminando arquivo " + dumpDir + File.separator + arrayFiles.get(i).getName());
            // A file that cannot be deleted now is scheduled for removal at JVM exit and keeps
            // counting toward the limit until then.
            if (!fileDelete.delete()) {
                LOG.debug("N\u00c3\u00a3o conseguiu eliminar o arquivo " + arrayFiles.get(i).getName());
                fileDelete.deleteOnExit();
            }
        }
    }

    /**
     * Cria o arquivo a ser deletado.
     * 
     * @param dumpDir
     *            Diretório onde o arquivo está.
     * @param fileName
     *            Nome do arquivo a ser eliminado.
     * @return Arquivo a ser eliminado
     */
    private static File createFileToDelete(File dumpDir, String fileName) {
        return new File(dumpDir, fileName);
    }
}
