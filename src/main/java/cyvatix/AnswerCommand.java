/*
 * Holds a success flag, a detail string and an int array together.
 */
package cyvatix;

class AnswerCommand{
    
    boolean requestOk;
    String detail;
    int[] arg = new int[11];
    
    public AnswerCommand(boolean ok, String info, int[] arg){
        requestOk = ok;
        detail = info;
        this.arg = arg;
    }
}
