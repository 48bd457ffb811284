package components;

/**
 * Help texts for the client's input fields. Each starts with <html> so Swing components render it
 * as HTML, with <br> as the line breaks; without the prefix the tags would show literally.
 */
public class Text {

    /**
     * Get explanation of server url.
     * @return Explanation of server url.
     */
    public static String getServer() {
        String s = "<html>This field displays the TSSAR server information.</html>";
        return s;
    }

    /**
     * Get explanation of email address field.
     * @return Explanation of email address field.
     */
    public static String getEmail() {
        String s = "<html>Please enter a valid email address which will be used for further<br> communication. We will send you two mails: one that confirms<br>the successful job submission and the second that informs you<br>when the calculations are finished.</html>";
        return s;
    }

    /**
     * Get explanation of sample.
     * @return Explanation of sample.
     */
    public static String getSample() {
        // The escaped quotes keep the checkbox label quoted inside the Java string. The limit of
        // five samples is only stated here; nothing in this class enforces it.
        String s = "<html>Each dRNA-seq experiment consists of two sequencing libraries: one<br>"+
                "that has been treated with TEX (plus library) and the second without<br>" +
                "an additional treatment (minus library). Two such libraries form one<br>" +
                "sample.<br>" +
                "You can pre-process and upload up to five samples, e.g. of different<br>" +
                "stress conditions, at once using the TSSAR-Client. Depending on the<br>" +
                "selected count the data panel below is dynamically updated.<br>" +
                "You can furthermore analyze each sample separately or check the<br>" +
                "\"Pool samples?\" box to combine all plus and minus libraries into one<br>" +
                "big treated and untreated library, respectively.</html>";
        return s;
    }

    /**
     * Get explanation of NCBI id.
     * @return Explanation of NCBI id.
     */
    public static String getNCBI() {
        // NC_000913 is only an example accession. The "Check" button named here also has its own
        // text in getCheckNCBI.
        String s = "<html>Optionally a NCBI id, e.g. NC_000913 for E. coli, can be added to<br>" +
                "automatically retrieve the genome size from the TSSAR web server.<br>" +
                "Additionally, the predicted transcription start sites are analyzed<br>" +
                "relative to the available NCBI annotation. By that for instance an<br>" +
                "estimation of the 5' UTR length is calculated and graphically represented<br>" +
                "on the web server's result page.<br><br>" +
                "Please press the \"Check\" button to validate the given NCBI id.<br></html>";
        return s;
    }

    /**
     * Get explanation of NCBI id check button.
     * @return Explanation of NCBI id check button.
     */
    public static String getCheckNCBI() {
        String s = "<html>Press this button to validate the given NCBI id.</html>";
        return s;
    }

    /**
     * Get explanation of genome size field.
     * @return Explanation of genome size field.
     */
    public static String getGenome() {
        // The rules described here, reads below the genome size and a genome larger than the
        // window, are text only; this class checks nothing.
        String s = "<html>Please enter the genome size of the analyzed species.<br> Note that only reads that map to a position less than the<br> given genome size are used. The value of genome size has<br> to be larger than the window size. If you entered and validated<br>a NCBI id this field is automatically filled and not editable<br>anymore.</html>";
        return s;
    }

    /**
     * Get explanation of window size field.
     * @return Explanation of window size field.
     */
    public static String getWindow() {
        // The bounds and the default of 1000 are stated in text only; this class neither checks
        // nor sets them.
        String s = "<html>Please enter the window size which will be used to determine<br> local expression along the genome. This value has to be less than<br>the genome size and greater than 10. The default value is 1000.</html>";
        return s;

    }

    /**
     * Get explanation of file fields.
     * @return Explanation of file fields.
     */
    public static String getShortName() {
        // Describes both the sample description field and the choice of its two mapping files.
        String s = "<html>A sample is composed of a pair of a TEX treated (plus) and untreated<br>(minus) library. Here you can enter a short description of the<br>sample under consideration, e.g. dRNA-seq E.coli Midlog phase, and<br>select the mapping file for each library.</html>";
        return s;

    }

    /**
     * Get explanation of file fields.
     * @return Explanation of file fields.
     */
    public static String getPlusLibrary() {
        // SAM, BAM and BED are named as accepted formats in text only; the minus library text
        // repeats the same list.
        String s = "<html>Select a mapping file in SAM, BAM or BED format for the<br> TEX treated library.</html>";
        return s;

    }

    /**
     * Get explanation of file fields.
     * @return Explanation of file fields.
     */
    public static String getMinusLibrary() {
        String s = "<html>Select a mapping file in SAM, BAM or BED format for the<br> untreated library.</html>";
        return s;

    }

    /**
     * Get explanation of process button.
     * @return Explanation of process button.
     */
    public static String getProcess() {
        String s = "<html>Press this button to process the selected files. Note<br> that you have to enter all information and select<br> all files first.</html>";
        return s;

    }

    /**
     * Get explanation of bug report button.
     * @return Explanation of bug report button.
     */
    public static String getSubmitError() {
        String s = "<html>If you encounter any bug or unexpected behavior of the<br> TSSAR client please press this button and submit a bug<br> report.</html>";
        return s;
    }
}
