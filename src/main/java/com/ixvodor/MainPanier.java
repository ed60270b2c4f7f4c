/*
 * Shows the shared session cart (Session.paniers) as a two-column grid with a running total, lets
 * the user change quantities and choose a colour or size per item, and sends the cart to Firestore
 * as orders. Control runs from onCreate through initViews, setupListeners and loadCart; the
 * floating button opens showOrderDialog, whose date and time pickers fill deliveryDate and
 * deliveryTime before the save button checks the inputs. Saving draws parentId, sends pushes, and
 * calls createOrderRecord; its success branches by Session.personnel's role into
 * saveOrdersForCommercial or saveOrdersForCustomer. Each successful child write removes its item
 * from Session.paniers, and the screen closes once the cart is empty. onResume refreshes the
 * location line after the map screen returns.
 */
package com.ixvodor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import common.helpers.Helpers;

import com.ixvodor.adapter.CartAdapter;
import com.ixvodor.adapter.ProductDetailAdapter;
import com.ixvodor.model.MyLocalisation;
import com.ixvodor.model.Panier;
import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements OnDateSetListener so that the date dialog built in showDatePicker reports back to
 * onDateSet on this activity.
 */
public class MainPanier extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * localisationView and deliveryDateText stay null until the order dialog opens.
     * selectedColorView and selectedSizeView hold the label currently highlighted in the variant
     * dialog, so the next tap can reset it.
     */
    private TextView totalText,localisationView,deliveryDateText,selectedSizeView,selectedColorView;
    /**
     * Rebuilt from zero on each loadCart call as the sum of price times quantity over every cart
     * line.
     */
    private Integer total;
    /**
     * Paired with selectedSizeView: both are set together, so a non-null card also means a
     * non-null label.
     */
    private CardView selectedSizeCard;
    private RecyclerView detailRecycler,sizeRecycler,colorRecycler;
    /**
     * Backing lists for the variant adapters, allocated once in initViews and cleared and refilled
     * on each setupVariantLists call; bindItem reads them by position.
     */
    private List<String> sizeOptions,colorOptions;
    private CartAdapter cartAdapter;
    private ProductDetailAdapter sizeAdapter,colorAdapter;
    /**
     * clientName, clientPhone and deliveryPlace are copied from the inputs when save is tapped and
     * read later by the write methods. deliveryDate and deliveryTime stay null until a time is
     * picked, which the save check relies on.
     */
    private String parentId,location,deliveryDate,deliveryTime,deliveryPlace,clientPhone,clientName;
    // The date picked in the date dialog, kept as deliveryDate only once a time is picked too.
    private String pickedDate;
    private FirebaseAuth auth;
    private int processedCount;
    private FirebaseFirestore db;
    /**
     * Created when save passes validation. It is dismissed on any write failure, or once the cart
     * empties.
     */
    private AlertDialog progressDialog;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before loadCart, because loadCart writes into totalText and
        // detailRecycler. With a null cart the grid stays empty and the total text keeps its
        // layout value.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_panier);
        initViews();
        setupListeners();
        if (Session.paniers != null){
            loadCart();
        }
    }


    /**
     * Sets up the cart grid as two columns, obtains the Firebase handles, and allocates the
     * variant lists.
     */
    private void initViews() {

        totalText = findViewById(R.id.tv_total);
        detailRecycler = findViewById(R.id.recycler_detail);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        detailRecycler.setHasFixedSize(true);
        detailRecycler.setLayoutManager(new GridLayoutManager(this,2));
        // Fetched once and reused: the floating button's sign-in check and every order write use
        // these two handles.
        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();


        colorOptions = new ArrayList<>();
        sizeOptions = new ArrayList<>();
    }

    /**
     * Wires the back arrow to close the screen, and the floating button to open the order dialog.
     * That dialog opens only for a non-empty cart and a signed-in user; otherwise a message
     * explains why it did not.
     */
    private void setupListeners() {
        findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainPanier.this.finish();
            }
        });
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Session.paniers != null && Session.paniers.size() != 0){
                    // The order dialog opens only when auth.getCurrentUser() is non-null. The save methods call
                    // auth.getCurrentUser() again without a check.
                    if (auth.getCurrentUser() != null){
                        showOrderDialog();

                    }else{
                        Helpers.messages.showMessage(getApplicationContext(),v,"Veuillez retournez d'abord à  l'accueil pour vous connectez...");
                    }
                }else{
                    Helpers.messages.showMessage(getApplicationContext(),v,"Impossible d'envoyer un panier vide...");

                }
            }
        });
    }

    /**
     * Recomputes total and builds a new CartAdapter over Session.paniers on each call. When the
     * list is empty, neither the total text nor the adapter is replaced, so the earlier display
     * remains.
     */
    private void loadCart() {
        total = 0;
        if (Session.paniers != null) {
            // A line with price 2500 and quantity 3 adds 7500.
            for (Panier panier : Session.paniers) {
                total += panier.getProduit().getPrix() * panier.getQuantite();
            }
            if (Session.paniers.size() > 0) {
                // The ',' flag adds locale grouping and the ' ' flag adds a leading space for
                // non-negative values, so 7500 prints as " 7,500 Fcfa" under an English locale.
                totalText.setText(String.format("%s Fcfa", String.format(Locale.getDefault(), "%, d", total)));
                // Anonymous CartAdapter whose bindItem reads the row's Panier from Session.paniers
                // by position. The click listeners capture that Panier, so taps change the shared
                // cart object directly.
                cartAdapter = new CartAdapter(this, Session.paniers) {
                    @Override
                    public void bindItem(com.ixvodor.adapter.CartAdapter.CartViewHolder holder, int position) {
                        final Panier panier = Session.paniers.get(position);
                        // Shows the unit price, not price times quantity; only the grid-wide total
                        // reflects quantities.
                        holder.priceText.setText(String.format("%s Fcfa", String.format(Locale.getDefault(), "%, d", panier.getProduit().getPrix())));
                        holder.quantityText.setText(panier.getQuantite().toString());
                        Glide.with(getApplicationContext()).load(panier.getProduit().getImage()).into(holder.productImage);
                        holder.minusImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Minus is ignored at quantity 1, so a line never drops below 1
                                // and no item can be removed from this screen.
                                if (panier.getQuantite() > 1) {
                                    panier.setQuantite(panier.getQuantite() - 1);
                                    holder.quantityText.setText(panier.getQuantite() + "");
                                    // Every quantity change rebuilds the adapter through loadCart,
                                    // which sums the cart again into total and rebinds the rows.
                                    loadCart();
                                }
                            }
                        });

                        holder.plusImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Plus has no upper limit; each tap adds one and recalculates the
                                // total.
                                panier.setQuantite(panier.getQuantite() + 1);
                                holder.quantityText.setText(panier.getQuantite() + "");
                                loadCart();
                            }
                        });

                        // Hidden first, then shown only when the product offers choices, so a
                        // reused row from a product with variants does not keep a visible icon.
                        holder.detailImage.setVisibility(View.GONE);
                        // && binds tighter than ||, so this reads as (colour list non-empty) or
                        // (size list non-empty).
                        if (panier.getProduit().getCouleur() != null && !panier.getProduit().getCouleur().isEmpty() || panier.getProduit().getTaille() != null && !panier.getProduit().getTaille().isEmpty()) {
                            holder.detailImage.setVisibility(View.VISIBLE);
                            holder.detailImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showVariantDialog(panier);
                                }
                            });
                        }
                    }
                };
                detailRecycler.setAdapter(cartAdapter);
            }
        }
    }

    /**
     * Builds the colour and size dialog for one cart line. The recycler fields must be assigned
     * before setupVariantLists, which attaches adapters to them. Taps store choices straight on
     * the Panier, so OK only checks that the required ones exist before closing.
     */
    private void showVariantDialog(Panier panier) {
        AlertDialog.Builder panierBuilder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_panier_detail, null);
        colorRecycler = view.findViewById(R.id.recycler_couleur);
        sizeRecycler = view.findViewById(R.id.recycler_taille);

        panierBuilder.setView(view);
        final AlertDialog panierDialog = panierBuilder.create();

        setupVariantLists(panier);

        view.findViewById(R.id.cv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A colour choice is required whenever the product's colour list is non-empty. The
                // dialog stays open with a toast until one is picked.
                if (panier.getProduit().getCouleur() != null && !panier.getProduit().getCouleur().isEmpty()) {
                    if (panier.getCouleurSelect() == null){
                        Toast.makeText(MainPanier.this, "Veuillez selectionner une couleur...", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Same rule for sizes: a non-empty size list requires tailleSelect before the
                // dialog can close.
                if (panier.getProduit().getTaille() != null && !panier.getProduit().getTaille().isEmpty()) {
                    if (panier.getTailleSelect() == null){
                        Toast.makeText(MainPanier.this, "Veuillez selectionner une taille ou numéro...", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                panierDialog.dismiss();
            }
        });

        // Touching outside does not dismiss the dialog, so leaving it normally goes through the OK
        // checks.
        panierDialog.setCanceledOnTouchOutside(false);
        panierDialog.show();
    }

    /**
     * Clears both shared lists, then builds an adapter only for each non-empty option list. A
     * product with no sizes, for example, leaves sizeRecycler without an adapter, so that row
     * shows nothing.
     */
    private void setupVariantLists(Panier panier) {
        colorOptions.clear();
        sizeOptions.clear();

        if (panier.getProduit().getCouleur() != null && !panier.getProduit().getCouleur().isEmpty()){
            colorOptions.addAll(panier.getProduit().getCouleur());
            colorAdapter = new ProductDetailAdapter(getApplicationContext(),colorOptions){
                @Override
                public void bindItem(final ProductDetailViewHolder holder, int position) {
                    // Each colour card is painted from its name. If it matches the line's saved
                    // colour, selectColor restores the highlight when the dialog is reopened.
                    final String color = colorOptions.get(position);
                    setCardColorByName(holder.card,color);
                    if (panier.getCouleurSelect() != null && panier.getCouleurSelect().equals(color)){
                        selectColor(panier, holder, panier.getCouleurSelect());
                    }

                    holder.card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the colour that is already chosen does nothing. Otherwise
                            // the new colour is stored on the Panier, and its name appears on the
                            // card.
                            if (panier.getCouleurSelect() == null || panier.getCouleurSelect() != null && !panier.getCouleurSelect().equals(color)) {
                                panier.setCouleurSelect(color);
                                holder.label.setText(panier.getCouleurSelect());
                                holder.label.setTextColor(getResources().getColor(R.color.myWhite));
                                // A white card gets grey text so its name stays readable;
                                // selectColor applies the same rule.
                                if (color.equals("Blanche")){
                                    holder.label.setTextColor(getResources().getColor(R.color.grey));
                                }


                                // Clears the previous colour's label, so only one card shows a
                                // name at a time.
                                if (selectedColorView != null) {
                                    selectedColorView.setText("");
                                    selectedColorView.setTextColor(getResources().getColor(R.color.myWhite));
                                }

                                selectedColorView = holder.label;
                            }

                        }
                    });

                }
            };
            colorRecycler.setHasFixedSize(false);
            colorRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(),RecyclerView.HORIZONTAL,false));
            colorRecycler.setAdapter(colorAdapter);
        }

        if (panier.getProduit().getTaille() != null && !panier.getProduit().getTaille().isEmpty()){
            sizeOptions.addAll(panier.getProduit().getTaille());
            sizeAdapter = new ProductDetailAdapter(getApplicationContext(),sizeOptions){
                @Override
                public void bindItem(final ProductDetailViewHolder holder, int position) {
                    // Sizes always show their text; unselected ones are grey, and the chosen one
                    // becomes white on the primary colour.
                    final String size = sizeOptions.get(position);
                    holder.label.setText(size);
                    holder.label.setTextColor(getResources().getColor(R.color.grey));

                    if (panier.getTailleSelect() != null && panier.getTailleSelect().equals(size)) {
                       selectSize(holder);
                    }

                    holder.card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // As with colours, re-tapping the current size is ignored; a new size
                            // is stored on the Panier and highlighted.
                            if (panier.getTailleSelect() == null || panier.getTailleSelect() != null && !panier.getTailleSelect().equals(size)) {
                                panier.setTailleSelect(size);
                                holder.label.setTextColor(getResources().getColor(R.color.myWhite));
                                holder.card.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));

                                // Resets the previously highlighted card to white with grey text
                                // before recording the new one.
                                if (selectedSizeCard != null) {
                                    selectedSizeView.setTextColor(getResources().getColor(R.color.grey));
                                    selectedSizeCard.setCardBackgroundColor(getResources().getColor(R.color.myWhite));
                                }

                                selectedSizeCard = holder.card;
                                selectedSizeView = holder.label;
                            }

                        }
                    });

                }
            };
            sizeRecycler.setHasFixedSize(false);
            sizeRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(),RecyclerView.HORIZONTAL,false));
            sizeRecycler.setAdapter(sizeAdapter);
        }
    }

    /**
     * Re-applies the colour highlight during binding and records the label as selectedColorView,
     * so a later tap can clear it. Storing the colour again writes the same value.
     */
    private void selectColor(Panier panier, ProductDetailAdapter.ProductDetailViewHolder holder, String color){
        panier.setCouleurSelect(color);
        holder.label.setText(color);
        holder.label.setTextColor(getResources().getColor(R.color.myWhite));
        if (color.equals("Blanche")) {
            holder.label.setTextColor(getResources().getColor(R.color.grey));
        }

        selectedColorView = holder.label;
    }

    /**
     * Re-applies the size highlight during binding and records the card and label for the next tap
     * to reset.
     */
    private void selectSize(ProductDetailAdapter.ProductDetailViewHolder holder){

        holder.label.setTextColor(getResources().getColor(R.color.myWhite));
        holder.card.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));

        selectedSizeCard = holder.card;
        selectedSizeView = holder.label;
    }

    /**
     * Maps the French colour names used in product data to colour resources. A name not listed
     * here leaves the card's background as it was.
     */
    private void setCardColorByName(CardView card, String colorName){
        switch (colorName){
            case "Rouge":
                card.setCardBackgroundColor(getResources().getColor(R.color.myRed));
                break;
            case "Jaune":
                card.setCardBackgroundColor(getResources().getColor(R.color.myYellow));
                break;
            case "Vert":
                card.setCardBackgroundColor(getResources().getColor(R.color.myGreen));
                break;
            case "Bleu":
                card.setCardBackgroundColor(getResources().getColor(R.color.myBlue));
                break;
            case "Orange":
                card.setCardBackgroundColor(getResources().getColor(R.color.myOrange));
                break;
            case "Rose":
                card.setCardBackgroundColor(getResources().getColor(R.color.myRose));
                break;
            case "Violet":
                card.setCardBackgroundColor(getResources().getColor(R.color.myViolet));
                break;
            case "Grise":
                card.setCardBackgroundColor(getResources().getColor(R.color.grey));
                break;
            case "Blanche":
                card.setCardBackgroundColor(getResources().getColor(R.color.myWhite));
                break;
            case "Noir":
                card.setCardBackgroundColor(getResources().getColor(android.R.color.black));
                break;
            case "Cafe":
                card.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));
                break;
        }
    }

    /**
     * Builds the order form. It assigns deliveryDateText and localisationView so the time picker
     * and onResume can update them, then validates the inputs and starts the writes on save.
     */
    private void showOrderDialog() {
        AlertDialog.Builder orderBuilder = new AlertDialog.Builder(this,R.style.AppTheme);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_commande_panier, null);

        final EditText deliveryPlaceInput,clientNameInput,clientPhoneInput;
        CardView saveCard,localisationCard;

        deliveryPlaceInput = view.findViewById(R.id.et_lieuxLivraison);
        clientNameInput = view.findViewById(R.id.et_client);
        clientPhoneInput = view.findViewById(R.id.et_phone);
        deliveryDateText = view.findViewById(R.id.tv_dateLivraison);
        localisationView = view.findViewById(R.id.tv_localisation);
        localisationCard = view.findViewById(R.id.cv_localisation);
        saveCard = view.findViewById(R.id.cv_enregistrer);


        orderBuilder.setView(view);
        final AlertDialog orderDialog = orderBuilder.create();

        // Any role other than "Commercial", including none, gets the client name prefilled from
        // the profile and a visible location card. Commercials type the client's name themselves.
        if (Session.personnel.getRole() == null || !Session.personnel.getRole().equals("Commercial")){
            clientNameInput.setText(Session.personnel.getNom());
            clientNameInput.setHint(Session.personnel.getNom());
            localisationCard.setVisibility(View.VISIBLE);
        }

        localisationCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the map screen. Its result is read back in onResume through
                // Session.localisation.
                startActivity(new Intent(getApplicationContext(),MainMapLocalisation.class));
            }
        });

        view.findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderDialog.dismiss();
            }
        });

        // Tapping the date text starts the chain date picker, then time picker, which fills
        // deliveryDate and deliveryTime.
        deliveryDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        saveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliveryPlace = deliveryPlaceInput.getText().toString();
                clientPhone = clientPhoneInput.getText().toString();
                clientName = clientNameInput.getText().toString();

                // Checks run in order: name, phone, date and time, then place. The first missing
                // value shows a toast, and the dialog stays open with its inputs.
                if (TextUtils.isEmpty(clientName)) {
                    Toast.makeText(getApplicationContext(), "Veuillez renseigner le nom du client...",Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(clientPhone)) {
                    Toast.makeText(getApplicationContext(), "Veuillez renseigner le numéro du client...",Toast.LENGTH_LONG).show();
                } else if (deliveryDate == null || deliveryTime == null) {
                    Toast.makeText(getApplicationContext(), "Veuillez selectionner la date et l'heure de livraison...",Toast.LENGTH_LONG).show();
                }else if (TextUtils.isEmpty(deliveryPlace)) {
                    Toast.makeText(getApplicationContext(), "Veuillez renseigner le lieux de livraison",Toast.LENGTH_LONG).show();
                } else {
                    // The form closes before any write, so a later failure only shows a toast and
                    // leaves the cart as it was.
                    orderDialog.dismiss();

                    progressDialog = Helpers.messages.createProgressDialog(MainPanier.this,"Envoi en cours...");
                    progressDialog.show();

                    // Push notifications are sent before any order is written, regardless of
                    // whether the writes later succeed. A commercial's order also notifies the
                    // recruiter.
                    // The parent order's id is drawn first: the pushes name it, and
                    // createOrderRecord writes it.
                    parentId = db.collection(Session.personnel.getPays()).document("Commande").collection("Collection").document().getId();
                    if (Session.personnel.getRole() != null && Session.personnel.getRole().equals("Commercial")){
                        AppUtils.sendPushToReceiver("admin@shop.example","Commande","Administrateur",parentId,Session.personnel.getPays()+": Nouvelle commande","Vous avez recu une nouvelle commande");
                        AppUtils.sendPushToReceiver(Session.personnel.getUidRecruteur(),"Commande","Recruteur",parentId,"Nouvelle commande",Session.personnel.getNom()+" a passer une commande");
                    }else{
                        AppUtils.sendPushToReceiver("admin@shop.example","Commande","Administrateur",parentId,Session.personnel.getPays()+": Nouvelle commande","Vous avez recu une nouvelle commande");
                    }

                    createOrderRecord();
                }
            }
        });

        orderDialog.setCanceledOnTouchOutside(false);
        orderDialog.show();
    }

    // Writes the parent order, then one child order per cart item.
    private void createOrderRecord() {
        // parentId, drawn before the pushes, is the parent order's "id"; each child order carries
        // it in "parent".

        Map<String , Object> content = new HashMap<>();
        // "parent" set to null marks this document as the top-level order. Children point to it
        // through their own "parent" field.
        content.put("id", parentId);
        content.put("client", clientName);
        // Both uid and commercial_id are the signed-in user's uid, whatever the role.
        content.put("uid", auth.getCurrentUser().getUid());
        content.put("commercial_id", auth.getCurrentUser().getUid());
        content.put("date", deliveryDate);
        content.put("heure", deliveryTime);
        content.put("lieux", deliveryPlace);
        // Firestore fills in the server time on write, instead of the device clock.
        content.put("timestamp", FieldValue.serverTimestamp());
        content.put("parent", null);

        // Orders live under a collection named after the personnel's country, then document
        // "Commande", then subcollection "Collection". Child writes start only after this one
        // succeeds. On failure no child is written and the cart is left untouched.
        db.collection(Session.personnel.getPays()).document("Commande").collection("Collection").document(parentId).set(content).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (Session.personnel.getRole() != null && Session.personnel.getRole().equals("Commercial")){
                    saveOrdersForCommercial();
                }else{
                    saveOrdersForCustomer();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Erreur: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Writes one order per cart line for a commercial. It uses the commercial price getPrixCom,
     * the typed client name, and the commercial's, recruiter's and payment details from
     * Session.personnel.
     */
    private void saveOrdersForCommercial() {
        processedCount = 0;
       // processedCount is reset and then bumped once per cart item. The completion check in each
       // callback waits until every item has left the cart.
       for (final Panier panier: Session.paniers){
           processedCount++;
           // A fresh generated id for each line, stored both as the document key and in its "id"
           // field.
           String random = db.collection(Session.personnel.getPays()).document("Commande").collection("Collection").document().getId();

           Map<String,Object> content = new HashMap<>();
           content.put("id",random);
           content.put("image",panier.getProduit().getThumb());
           content.put("nom",panier.getProduit().getNom());
           content.put("prix",panier.getProduit().getPrixCom());
           content.put("quantite",panier.getQuantite());
           content.put("commission",panier.getProduit().getCommission());
           content.put("client",clientName);
           content.put("client_number",clientPhone);
           content.put("uid",auth.getCurrentUser().getUid());
           content.put("commercial",Session.personnel.getNom());
           content.put("commercial_number",Session.personnel.getPhone());
           content.put("commercial_id",auth.getCurrentUser().getUid());
           content.put("recruteur_id",Session.personnel.getUidRecruteur());
           content.put("payement_number",Session.personnel.getPayement_number());
           content.put("identifiant",Session.personnel.getIdentifiantRecruteur());
           content.put("identifiantName",Session.personnel.getNomRecruteur());
           content.put("date", deliveryDate);
           content.put("heure",deliveryTime);
           content.put("lieux",deliveryPlace);
           content.put("parent",parentId);
           // Size and colour keys are added only when chosen, so a line without a choice has no
           // such key rather than a null value.
           if (panier.getTailleSelect() != null ){
               content.put("taille",panier.getTailleSelect());
           }
           if (panier.getCouleurSelect() != null ){
               content.put("couleur",panier.getCouleurSelect());
           }
           if (location != null){
               content.put("localisation",location);
           }
           content.put("timestamp", FieldValue.serverTimestamp());

           db.collection(Session.personnel.getPays()).document("Commande").collection("Collection").document(random).set(content).addOnSuccessListener(new OnSuccessListener<Void>() {
               @Override
               public void onSuccess(Void aVoid) {
                   // Removes the exact Panier object this write belongs to. Items whose writes
                   // fail stay in the cart, so they can be sent again.
                   Session.paniers.remove(panier);
                   if (Session.paniers != null){
                       // Write callbacks run only after the loop has ended. The screen closes
                       // once the last item's write has succeeded and the cart is empty.
                       if (Session.paniers.isEmpty()){
                           if (MainProduitDetail.instance != null){
                               MainProduitDetail.instance.finish();
                           }
                           progressDialog.dismiss();
                           MainPanier.this.finish();
                       }
                   }
               }
           }).addOnFailureListener(new OnFailureListener() {
               @Override
               public void onFailure(Exception e) {
                   // A single failure dismisses the progress dialog and leaves the screen open;
                   // other lines' writes may still succeed and leave the cart.
                   progressDialog.dismiss();
                   Toast.makeText(getApplicationContext(), "Erreur: " + e.getMessage(), Toast.LENGTH_LONG).show();
               }
           });
       }
    }

    /**
     * Writes one order per cart line for a customer. The client name comes from the profile
     * instead of the form, the price is the regular getPrix, and the commercial fields are written
     * as explicit nulls.
     */
    private void saveOrdersForCustomer() {
        processedCount = 0;
       for (final Panier panier: Session.paniers){
           processedCount++;
           String random = db.collection(Session.personnel.getPays()).document("Commande").collection("Collection").document().getId();

           Map<String,Object> content = new HashMap<>();
           content.put("id",random);
           content.put("image",panier.getProduit().getThumb());
           content.put("nom",panier.getProduit().getNom());
           content.put("prix",panier.getProduit().getPrix());
           content.put("quantite",panier.getQuantite());
           content.put("commission",panier.getProduit().getCommission());
           content.put("client",Session.personnel.getNom());
           content.put("client_number",clientPhone);
           content.put("uid",auth.getCurrentUser().getUid());
           content.put("commercial_number",null);
           content.put("commercial",null);
           content.put("commercial_id",null);
           content.put("payement_number",null);
           content.put("identifiant",null);
           content.put("identifiantName",null);
           content.put("date", deliveryDate);
           content.put("heure",deliveryTime);
           content.put("lieux",deliveryPlace);
           content.put("parent",parentId);
           if (panier.getTailleSelect() != null ){
               content.put("taille",panier.getTailleSelect());
           }
           if (panier.getCouleurSelect() != null ){
               content.put("couleur",panier.getCouleurSelect());
           }

           // Affiliation fields are added only when the profile carries an affiliate code.
           if (Session.personnel.getAffilieurCode() != null){
               content.put("affiliation",true);
               content.put("affilieurCode",Session.personnel.getAffilieurCode());
               content.put("affilieurUid",Session.personnel.getAffilieurUid());
               content.put("affilieur",Session.personnel.getAffilieur());
           }

           // Coordinates from the map screen are attached when a location was picked. Both values
           // come from Session.localisation.
           MyLocalisation userLocalisation = Session.localisation;
           if (userLocalisation != null){
               content.put("user_latitude",userLocalisation.getLatitude());
               content.put("user_longitude",Session.localisation.getLongitude());
           }

           if (location != null){
               content.put("localisation",location);
           }
           content.put("timestamp", FieldValue.serverTimestamp());

           db.collection(Session.personnel.getPays()).document("Commande").collection("Collection").document(random).set(content).addOnSuccessListener(new OnSuccessListener<Void>() {
               @Override
               public void onSuccess(Void aVoid) {
                   Session.paniers.remove(panier);
                   if (Session.paniers != null){
                       // Same check as for the commercial flow. Once every write has succeeded
                       // and the cart is empty, the product detail screen and this one are closed.
                       if (Session.paniers.isEmpty()){
                           if (MainProduitDetail.instance != null){
                               MainProduitDetail.instance.finish();
                           }
                           progressDialog.dismiss();
                           MainPanier.this.finish();
                       }
                   }
               }
           }).addOnFailureListener(new OnFailureListener() {
               @Override
               public void onFailure(Exception e) {
                   progressDialog.dismiss();
                   Toast.makeText(getApplicationContext(), "Erreur: " + e.getMessage(), Toast.LENGTH_LONG).show();
               }
           });
       }
    }

    /**
     * Opens on today's date, with this activity as listener, so the choice arrives in onDateSet.
     */
    private void showDatePicker() {
        DatePickerDialog picker = new DatePickerDialog(
                this,
                this,
                Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        );
        picker.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        String moth = "";
        switch (month) {
            case 0:
                moth = "Janvier";
                break;
            case 1:
                moth = "Février";
                break;
            case 2:
                moth = "Mars";
                break;
            case 3:
                moth = "Avril";
                break;
            case 4:
                moth = "Mai";
                break;
            case 5:
                moth = "Juin";
                break;
            case 6:
                moth = "Juillet";
                break;
            case 7:
                moth = "Août";
                break;
            case 8:
                moth = "Septembre";
                break;
            case 9:
                moth = "Octobre";
                break;
            case 10:
                moth = "Novembre";
                break;
            case 11:
                moth = "Decembre";
                break;
        }

        pickedDate = year+"-"+(month+1)+"-"+day;
        String date = day+" "+moth+" "+year;

        showTimePicker();
    }

    /**
     * A 24-hour time picker that opens at 12:30. On confirm the time is stored as hour, "h",
     * minute, "min", with no padding, so 9:05 becomes "9h5min".
     */
    private void showTimePicker() {
        TimePickerDialog picker = new TimePickerDialog(
                this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        String time = hour+"h"+minute+"min";
                        deliveryTime = time;
                        // pickedDate becomes deliveryDate only here, so the date and time are set
                        // together; cancelling the time picker keeps the previous pair.
                        deliveryDate = pickedDate;
                        // The label shows the date as formatted by Helpers.dates.formatDate, then
                        // " à ", then the time string.
                        deliveryDateText.setText(Helpers.dates.formatDate(deliveryDate)+" à "+deliveryTime);
                    }
                },
                12,
                30,
                true
        );

        picker.show();
    }

    @Override
    protected void onResume() {
        // Runs when the map screen returns, and shows the chosen coordinates as "latitude :
        // longitude" or a prompt. The null check covers the time before the order dialog has
        // opened.
        super.onResume();
        if (localisationView != null) {
            localisationView.setText(Session.localisation != null ? (Session.localisation.getLatitude()+" : "+Session.localisation.getLongitude()) : "Localiser votre lieux de livraison");
        }
    }
}
