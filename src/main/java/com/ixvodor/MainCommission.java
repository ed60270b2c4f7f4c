/*
 * Lists the signed-in seller's unpaid sales and shows the sum of their commissions. The live list
 * and the one-time total use the same Firestore query on <pays>/Sale/Collection: commercial_id
 * equal to the user's uid, pay equal to false, newest timestamp first. onCreate loads the session
 * before setupAdapter and computeTotal, since both read the country from it. The list adapter
 * listens until onDestroy, while the total is read once and does not follow later changes.
 */
package com.ixvodor;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnSuccessListener;

import com.ixvodor.holder.OrderViewHolder;
import com.ixvodor.model.Vente;
import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.DocumentSnapshot;

import common.helpers.Helpers;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;

public class MainCommission extends AppCompatActivity {

    private FirebaseAuth auth;
    private FirebaseFirestore firestore;
    private TextView totalText;
    private RecyclerView recyclerView;
    /**
     * Sum of commission times quantite over the matched sales, set by computeTotal.
     */
    private Long totalCommission;
    private ProgressBar progressBar;
    /**
     * Kept as a field so onDestroy can stop its listener.
     */
    private FirestoreRecyclerAdapter<Vente, OrderViewHolder> adapter;

    private void initViews() {
        totalText = findViewById(R.id.tv_commission_total);
        recyclerView = findViewById(R.id.recycler_vente);
        progressBar = findViewById(R.id.progress_bar);
        auth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.getInstance();
    }

    private void setupBackButton() {
        findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void setupAdapter() {
        // Requires a signed-in user, since getCurrentUser() is used without a null check.
        Query query = firestore.collection(Session.personnel.getPays())
                .document("Sale")
                .collection("Collection")
                .whereEqualTo("commercial_id", auth.getCurrentUser().getUid())
                .whereEqualTo("pay", false)
                .orderBy("timestamp", Query.Direction.DESCENDING);
        FirestoreRecyclerOptions.Builder<Vente> optionsBuilder = new FirestoreRecyclerOptions.Builder<Vente>();
        optionsBuilder.setQuery(query, Vente.class);
        FirestoreRecyclerOptions<Vente> options = optionsBuilder.build();
        adapter = new FirestoreRecyclerAdapter<Vente, OrderViewHolder>(options) {
            @Override
            protected void onBindViewHolder(OrderViewHolder holder, int position, Vente model) {
                holder.nomText.setText(model.getNom());
                holder.clientText.setText(model.getClient());
                holder.dateText.setText(Helpers.dates.formatDate(model.getDate()));
                holder.quantityText.setText("Quantité: " + model.getQuantite());
                // The row amount is unit commission times quantity, e.g. commission 500 and
                // quantite 3 show 1500, the same product computeTotal adds up.
                holder.commissionText.setText(Helpers.tools.formatPrice(model.getCommission() * model.getQuantite()));
            }

            @Override
            public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View payLayout = getLayoutInflater().inflate(R.layout.ligne_vente, parent, false);
                return new OrderViewHolder(payLayout);
            }
        };
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);
        // The adapter shows no rows until startListening, and keeps receiving changes until
        // stopListening in onDestroy.
        adapter.startListening();
    }

    public void computeTotal() {
        totalCommission = 0L;
        // Repeats the list's query as a single get() so the total covers all matched documents at
        // once.
        firestore.collection(Session.personnel.getPays())
                .document("Sale")
                .collection("Collection")
                .whereEqualTo("commercial_id", auth.getCurrentUser().getUid())
                .whereEqualTo("pay", false)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                // Reset inside the callback so the sum starts from zero when the result arrives.
                totalCommission = 0L;
                for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots) {
                    // Each matched document must carry both fields: getLong returns null for a
                    // missing field, and unboxing it in the product below would throw. Example:
                    // sales of 500 × 2 and 300 × 1 sum to 1300.
                    Long commission = documentSnapshot.getLong("commission");
                    Long qte = documentSnapshot.getLong("quantite");

                    totalCommission += (commission * qte);
                }
                totalText.setText(Helpers.tools.formatPrice(totalCommission));
                totalText.setVisibility(View.VISIBLE);
                // Only the success path hides the spinner and reveals the total.
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_commission);
        AppUtils.loadPersonnelFromPrefs(this);
        initViews();
        setupBackButton();
        setupAdapter();
        computeTotal();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Firestore listener started in setupAdapter.
        adapter.stopListening();
    }
}
