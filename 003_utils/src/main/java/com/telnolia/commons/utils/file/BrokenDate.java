package com.telnolia.commons.utils.file;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Objeto Utilitário para quebrar uma data e gerar uma estrutura de pastas baseado na data.
 * 
 */
public class BrokenDate {

    private String year; // Referente ao ano
    private String month; // Referente ao mes
    private String day; // Referente ao dia
    private String hour; // Referente a hora
    private String minutePart; // Referente ao intervalo de 10 minutos

    public BrokenDate(Date date) {

        Date localDate = date;

        // A null date means the current moment.
        if (localDate == null) {
            localDate = new Date();
        }

        // Fields use the default time zone.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(localDate);

        // ano
        this.year = Integer.toString(calendar.get(Calendar.YEAR));

        // mês
        this.month = ((calendar.get(Calendar.MONTH) < 9) ? "0" : "") + (calendar.get(Calendar.MONTH) + 1);

        // dia
        this.day = ((calendar.get(Calendar.DAY_OF_MONTH) > 9) ? "" : "0") + calendar.get(Calendar.DAY_OF_MONTH);

        // hora
        this.hour = ((calendar.get(Calendar.HOUR_OF_DAY) > 9) ? "" : "0") + calendar.get(Calendar.HOUR_OF_DAY);

        // intervalos de 10 minutos (0 = 00, 1 = 10, 2 = 20, 3 = 30, 4 = 40, 5 = 50)
        this.minutePart = (((calendar.get(Calendar.MINUTE) > 9) ? "" : "0") + calendar.get(Calendar.MINUTE))
                .substring(0, 1);

    }

    /**
     * @return the year
     */
    public String getYear() {
        return year;
    }

    /**
     * @param year
     *            the year to set
     */
    public void setYear(String year) {
        this.year = year;
    }

    /**
     * @return the month
     */
    public String getMonth() {
        return month;
    }

    /**
     * @param month
     *            the month to set
     */
    public void setMonth(String month) {
        this.month = month;
    }

    /**
     * @return the day
     */
    public String getDay() {
        return day;
    }

    /**
     * @param day
     *            the day to set
     */
    public void setDay(String day) {
        this.day = day;
    }

    /**
     * @return the hour
     */
    public String getHour() {
        return hour;
    }

    /**
     * @param hour
     *            the hour to set
     */
    public void setHour(String hour) {
        this.hour = hour;
    }

    /**
     * @return the minutePart
     */
    public String getMinutePart() {
        return minutePart;
    }

    /**
     * @param minutePart
     *            the minutePart to set
     */
    public void setMinutePart(String minutePart) {
        this.minutePart = minutePart;
    }

    /**
     * Gera o caminho.
     * 
     * 
     * @return O caminho.
     */
    public String getPath() {
        // Segments are joined with the platform separator, with no leading or trailing separator.
        // At 14:47 the path ends in "14", then "4". Setters are not validated, so set values are
        // used as given.
        StringBuffer documentAddress = new StringBuffer();

        documentAddress.append(year);
        documentAddress.append(File.separator);
        documentAddress.append(month);
        documentAddress.append(File.separator);
        documentAddress.append(day);
        documentAddress.append(File.separator);
        documentAddress.append(hour);
        documentAddress.append(File.separator);
        documentAddress.append(minutePart);

        return documentAddress.toString();
    }

}
