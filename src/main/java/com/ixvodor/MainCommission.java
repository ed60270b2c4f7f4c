package com.ixvodor;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import c.d.a.a.h.g_2;

import com.ixvodor.holder.OrderViewHolder;
import com.ixvodor.model.Vente;
import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.c0;
import com.google.firebase.firestore.e0;
import com.google.firebase.firestore.i;

import common.helper.DialogHelper;

/**
 * Lists the signed-in commercial's sales that match the 'pay' false filter, and shows their summed
 * commission.
 */
public class MainCommission extends AppCompatActivity {

    private FirebaseAuth auth;
    private FirebaseFirestore firestore;
    private TextView totalText;
    private RecyclerView recyclerView;
    private Long totalCommission;
    private ProgressBar progressBar;

    private void initViews() {
        totalText = findViewById(R.id.tv_commission_total);
        recyclerView = findViewById(R.id.recycler_vente);
        progressBar = findViewById(R.id.progress_bar);
        auth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.g();
    }

    private void setupBackButton() {
        findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Must use the same query as computeTotal, or the total will not match the listed rows.
     */
    public void setupAdapter() {
        c0 query = firestore.b(Session.personnel.getPays())
                .E("Sale")
                .c("Collection")
                .B("commercial_id", auth.d().j())
                .B("pay", false)
                .r("timestamp", c0.a_2.DESCENDING);
        com.firebase.ui.firestore.d_2.b_2<Vente> optionsBuilder = new com.firebase.ui.firestore.d_2.b_2<Vente>();
        optionsBuilder.d(query, Vente.class);
        com.firebase.ui.firestore.d_2<Vente> options = optionsBuilder.a();
        FirestoreRecyclerAdapter<Vente, OrderViewHolder> adapter = new FirestoreRecyclerAdapter<Vente, OrderViewHolder>(options) {
            @Override
            protected void K(OrderViewHolder holder, int position, Vente model) {
            }

            @Override
            public OrderViewHolder B(ViewGroup parent, int viewType) {
                View payLayout = getLayoutInflater().inflate(R.layout.ligne_vente, parent, false);
                return new OrderViewHolder(payLayout);
            }
        };
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter.q();
        recyclerView.setAdapter(adapter);
        adapter.startListening();
    }

    /**
     * Fetches the matching sales once and sums commission times quantite. For example, rows with
     * commission 500 and quantite 3, and commission 200 and quantite 2, give 1500 + 400 = 1900.
     */
    public void computeTotal() {
        totalCommission = 0L;
        firestore.b(Session.personnel.getPays())
                .E("Sale")
                .c("Collection")
                .B("commercial_id", auth.d().j())
                .B("pay", false)
                .r("timestamp", c0.a_2.DESCENDING)
                .g().g(new g_2<e0>() {
            @Override
            public void c(e0 queryDocumentSnapshots) {
                // Resets inside the callback, so each delivered result is summed from zero rather
                // than added to an earlier total.
                totalCommission = 0L;
                for (i documentSnapshot : queryDocumentSnapshots) {
                    // Every matching document needs both fields. A missing one is null and throws
                    // when unboxed in the product below.
                    Long commission = documentSnapshot.l("commission");
                    Long qte = documentSnapshot.l("quantite");

                    totalCommission += (commission * qte);
                }
                totalText.setText(DialogHelper.priceFormatter.format(totalCommission));
                totalText.setVisibility(View.VISIBLE);
                // The spinner stays until the total is computed, not until the list loads.
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_commission);
        // Runs before initViews and the queries because they read Session.personnel.getPays().
        AppUtils.loadPersonnelFromPrefs(this);
        initViews();
        setupBackButton();
        setupAdapter();
        computeTotal();
    }
}
