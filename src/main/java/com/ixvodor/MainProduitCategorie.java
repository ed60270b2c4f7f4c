/*
 * Lists the products of one category from the country's "Produit/List" collection as a paged
 * vertical list that shows each name in capitals with its commission. The category comes from the
 * intent extra "categorie". Four main category names expand to a list of sub-categories matched
 * with whereArrayContainsAny, and any other name is matched alone with whereArrayContains. A
 * floating button opens a dialog that lists the categories stored in Firestore. Picking one there
 * switches the title and the list to that single category.
 */
package com.ixvodor;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.paging.PagedList;

import com.ixvodor.holder.PromoViewHolder;
import com.ixvodor.holder.SimpleViewHolder;
import com.ixvodor.model.Categorie;
import com.ixvodor.model.Produit;
import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.firebase.ui.firestore.paging.FirestorePagingAdapter;
import com.firebase.ui.firestore.paging.FirestorePagingOptions;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import common.helpers.Helpers;

import java.util.ArrayList;
import com.bumptech.glide.Glide;

public class MainProduitCategorie extends AppCompatActivity {

    private String category;
    /**
     * Filled only for the four main categories and read only when multiCategory is true.
     */
    private ArrayList<String> subCategories;
    /**
     * Left null when the intent names a non-main category, true for a main one and false after a
     * pick in the dialog; loadProducts treats null as false.
     */
    private Boolean multiCategory;
    private RecyclerView productRecycler;
    private TextView categoryTitle;
    private RecyclerView categoryRecycler;
    private LinearLayout loadingLayout;
    private FirebaseFirestore firestore;
    // The live product list, stopped when a category pick replaces it and when the screen is destroyed.
    private FirestorePagingAdapter<Produit, PromoViewHolder> productAdapter;

    // A main category matches its own products and those of its sub-categories.
    private void buildSubCategories() {
        subCategories = new ArrayList<>();

        // For example "Sport" yields "Santé", "Sport Et Dégraissage" and "Sport", so the query
        // matches a product whose categorie array holds any of the three.
        if (category.equals("Electromenager")) {
            subCategories.add("Séchages, Climatisations");
            subCategories.add("Réfrigérateur Et Congélateurs");
            subCategories.add("Cuisine");
            subCategories.add("Electromenager");
        } else if (category.equals("Electronique")) {
            subCategories.add("Electronique");
        } else if (category.equals("Sport")) {
            subCategories.add("Santé");
            subCategories.add("Sport Et Dégraissage");
            subCategories.add("Sport");
        } else if (category.equals("Informatique")) {
            subCategories.add("Informatique");
        }
    }

    /**
     * Lists the country's "Produit/Categorie" collection without paging, through a live adapter
     * tied to the given dialog.
     */
    private void loadCategories(AlertDialog dialog) {
        CollectionReference dbRef = firestore.collection(Session.personnel.getPays())
                .document("Produit").collection("Categorie");

        FirestoreRecyclerOptions<Categorie> options = new FirestoreRecyclerOptions.Builder<Categorie>()
                .setQuery(dbRef, Categorie.class)
                .build();

        FirestoreRecyclerAdapter<Categorie, SimpleViewHolder> adapter = new FirestoreRecyclerAdapter<Categorie, SimpleViewHolder>(options) {
            @Override
            protected void onBindViewHolder(SimpleViewHolder holder, int position, Categorie categorie) {
                holder.nameText.setText(categorie.getNom());

                // Closing the dialog also stops this list through the dismiss listener; the
                // progress bar is shown again until loadProducts binds its first row.
                holder.clickCard.setOnClickListener(v -> {
                    dialog.dismiss();
                    findViewById(R.id.progress_bar_bottom).setVisibility(View.VISIBLE);
                    categoryTitle.setText(categorie.getNom());
                    category = categorie.getNom();
                    // A picked category is always queried alone, even when its name is one of the
                    // four main categories.
                    multiCategory = false;
                    loadProducts();
                });

                // Hidden on the first bound row, so with no categories the loading layout stays
                // visible.
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                View view = getLayoutInflater().inflate(R.layout.ligne_categorie_main, viewGroup, false);
                return new SimpleViewHolder(view);
            }
        };

        categoryRecycler.setHasFixedSize(false);
        categoryRecycler.setLayoutManager(new LinearLayoutManager(this));
        categoryRecycler.setAdapter(adapter);
        adapter.startListening();
        // The list stops with the dialog, which each opening of the picker builds anew.
        dialog.setOnDismissListener(d -> adapter.stopListening());
    }

    private void readIntentCategory() {
        // The launching intent must carry extras with a "categorie" string; without extras
        // getExtras() returns null and this line throws.
        category = getIntent().getExtras().getString("categorie");
        categoryTitle.setText(category);

        // These four names must match the branches in buildSubCategories, or multi mode would
        // query an empty list.
        if (category.equals("Electromenager") || category.equals("Electronique") ||
                category.equals("Sport") || category.equals("Informatique")) {
            multiCategory = true;
            buildSubCategories();
        } else {
            categoryTitle.setText(category);
        }
    }

    private void loadProducts() {
        Query query;

        // Boolean.TRUE is required, since a null multiCategory would throw on unboxing.
        if (multiCategory != null && multiCategory) {
            query = firestore.collection(Session.personnel.getPays())
                    .document("Produit").collection("List")
                    .whereArrayContainsAny("categorie", subCategories);
        } else {
            query = firestore.collection(Session.personnel.getPays())
                    .document("Produit").collection("List")
                    .whereArrayContains("categorie", category);
        }

        PagedList.Config.Builder config = new PagedList.Config.Builder();
        // Pages of 10 items, with a first load of 10 and placeholders enabled.
        config.setInitialLoadSizeHint(10);
        config.setPageSize(10);
        config.setEnablePlaceholders(true);

        FirestorePagingOptions.Builder<Produit> optionsBuilder = new FirestorePagingOptions.Builder<>();
        optionsBuilder.setQuery(query, config.build(), Produit.class);
        FirestorePagingOptions<Produit> options = optionsBuilder.build();

        FirestorePagingAdapter<Produit, PromoViewHolder> adapter = new FirestorePagingAdapter<Produit, PromoViewHolder>(options) {
            @Override
            protected void onBindViewHolder(PromoViewHolder holder, int position, Produit produit) {
                Glide.with(getApplicationContext()).load(produit.getThumb()).into(holder.imageView);

                // Each product needs a non-null nom, since it is upper-cased here; text2 is hidden
                // and text3 and text4 show a "Commission" label and the formatted commission.
                holder.text1.setText(produit.getNom().toUpperCase());
                holder.text2.setVisibility(View.GONE);
                holder.text3.setText("Commission");
                holder.text4.setText(Helpers.tools.formatPrice(produit.getCommission()));

                holder.clickLayout.setOnClickListener(v -> {
                    Intent i = new Intent(getApplicationContext(), MainProduitDetail.class);
                    i.putExtra("produit", produit);
                    startActivity(i);
                });

                // With no matching products no row binds, so the progress bar stays visible.
                findViewById(R.id.progress_bar_bottom).setVisibility(View.GONE);
            }

            @Override
            public PromoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                View view = LayoutInflater.from(MainProduitCategorie.this)
                        .inflate(R.layout.ligne_produit_linear, viewGroup, false);
                return new PromoViewHolder(view);
            }
        };

        productRecycler.setHasFixedSize(false);
        productRecycler.setLayoutManager(new LinearLayoutManager(this));
        productRecycler.setAdapter(adapter);
        // The old list is stopped before it is replaced, so only the current category keeps
        // listening.
        if (productAdapter != null) {
            productAdapter.stopListening();
        }
        productAdapter = adapter;
        adapter.startListening();
    }

    private void initViews() {
        productRecycler = findViewById(R.id.recycler_produit);
        categoryTitle = findViewById(R.id.tv_categorie);
        firestore = FirebaseFirestore.getInstance();
    }

    private void setupListeners() {
        findViewById(R.id.iv_backButton).setOnClickListener(v -> finish());
        findViewById(R.id.fab).setOnClickListener(v -> showCategoryPicker());
    }

    private void showCategoryPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_categorie_list_main, null);

        // These fields point into the newest dialog, and loadCategories reads them, so they must
        // be set before it is called.
        categoryRecycler = view.findViewById(R.id.recycler_categorie);
        loadingLayout = view.findViewById(R.id.llay_chargement);

        builder.setView(view);
        final AlertDialog dialog = builder.create();

        loadCategories(dialog);

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_produit_categorie);

        AppUtils.loadPersonnelFromPrefs(this);
        initViews();
        readIntentCategory();
        setupListeners();
        loadProducts();
    }

    @Override
    protected void onDestroy() {
        // Assumes loadProducts ran in onCreate, which sets productAdapter.
        productAdapter.stopListening();
        super.onDestroy();
    }
}
