/**
 * Holds the program's configuration variables.
 */
class Config {

    /**
     * Local directory, in which the mailbox file is read.
     */
    private String localDir = ".";

    /**
     * Returns the local directory.
     */
    public String getLocalDir() {
        return localDir;
    }

    /**
     * Sets the local directory. Called by ConfigDocument whenever the
     * contents of the local directory's text field change.
     *
     * @param localDir The new local directory.
     */
    public void setLocalDir(String localDir) {
        this.localDir = localDir;
    }
}
