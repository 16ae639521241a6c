package com.brariza.app;

public final /* synthetic */ class MainActivity$AndroidAgentBridge$$ExternalSyntheticLambda11 implements Runnable {
    public final /* synthetic */ MainActivity.AndroidAgentBridge f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ long f$3;

    public /* synthetic */ MainActivity$AndroidAgentBridge$$ExternalSyntheticLambda11(MainActivity.AndroidAgentBridge androidAgentBridge, int i, long j, long j2) {
        this.f$0 = androidAgentBridge;
        this.f$1 = i;
        this.f$2 = j;
        this.f$3 = j2;
    }

    public final void run() {
        MainActivity.AndroidAgentBridge.$r8$lambda$TF9_Te2rIEl3dlyr7FGogd3ovRs(this.f$0, this.f$1, this.f$2, this.f$3);
    }
}
