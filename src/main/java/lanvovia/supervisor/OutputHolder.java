/*
 * Runs the outputs for one forward and gathers their PostBacks. An Ajax request gets one
 * OutputCall per Ajax forward, each made by that forward's makeOutput with its own refresh flag.
 * Otherwise a LocationOutput is built for the first forward only. call() runs the outputs in array
 * order, and getPostBack() concatenates their PostBacks in the same order.
 */
package lanvovia.supervisor;

import java.io.Serializable;
import java.util.ArrayList;

import lanvovia.Page;
import lanvovia.ajax.data.PostBack;

class OutputHolder {
    private Forward[] forward = null;
    private OutputCall[] opc = null;
    private boolean[] refresh_f = null;
    OutputHolder(PageFactory pf,
            boolean ajax_f,
            int nk,
            Page lp,
            Forward fw,
            RequestParameter r,
            SessionData sd) {
        Option.trace("%s ajax %s", lp.getID(), ajax_f);
        AjaxForward[] af = fw.getAjaxForward(ajax_f);
        if (af != null) {
            this.forward = new Forward[af.length];
            this.refresh_f = new boolean[af.length];
            for (int i = 0; i < af.length; i++) {
                this.forward[i] = (Forward) af[i];
                this.refresh_f[i] = this.forward[i].isRefresh(ajax_f);
            }
            this.opc = new OutputCall[af.length];
        } else {
            this.forward = new Forward[] { fw };
            this.refresh_f = new boolean[] { fw.isRefresh(ajax_f) };
            this.opc = new OutputCall[1];
        }
        if (ajax_f) {
            for (int i = 0; i < this.forward.length; i++)
                this.opc[i] = this.forward[i].makeOutput(pf, nk, lp, r, sd);
        } else {
            Option.trace("new LocationOutput <- %s", this.forward[0]);
            this.opc[0] = new LocationOutput(pf, nk, lp, this.forward[0], r, sd);
        }
    }
    void call(PageFactory pf) throws Throwable {
        for (int i = 0; i < this.opc.length; i++)
            this.opc[i].call(pf, this.refresh_f[i]);
    }
    Page[] getPage() {
        // Returns the pages of the first output only; this is null while its call_main() has not
        // run.
        return this.opc[0].getPage();//出力
    }
    Serializable[] getPostBack() throws Exception {
        ArrayList<Serializable> ret = new ArrayList<Serializable>();
        for (int i = 0; i < this.opc.length; i++) {
            // Each output's make() may itself create the History for its key through forceNewNo.
            PostBack[] pb = this.opc[i].make();
            for (int j = 0; j < pb.length; j++)
                ret.add(pb[j]);
        }
        return ret.toArray(new Serializable[0]);
    }
}
