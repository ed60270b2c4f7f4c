/*
 * Lets a signed-in user order one product, passed in the launch intent, by choosing quantity,
 * optional color and size, a delivery date and time, a place, a phone number and a payment mode,
 * then writes the order as a map to Firestore. onCreate binds views, reads a saved location from
 * preferences, loads the product and its image, wires listeners and builds the color and size
 * lists. Picking a date opens a time picker, and only the time callback commits both values. The
 * submit handler validates the fields in a fixed order, shows a loading dialog, makes a document
 * id and hands off to saveOrder, whose write callbacks dismiss that dialog and either close the
 * screen or show the error.
 */
package com.ixvodor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import common.helpers.Helpers;

import com.ixvodor.adapter.ProductDetailAdapter;
import com.ixvodor.model.Produit;
import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.bumptech.glide.Glide;

/**
 * Implements OnDateSetListener so showDatePicker can pass this activity as the date dialog's
 * callback, which routes every chosen date to onDateSet.
 */
public class MainProduitCommandeClient extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    private EditText placeInput, phoneInput, installment1Input, installment2Input, installment3Input;
    private ImageView productImage, quantityPlusButton, quantityMinusButton;
    private TextView quantityText, deliveryDateText, locationText, paymentModeText;
    private CardView submitCard, selectedSizeCard;
    private RecyclerView colorRecycler, sizeRecycler;
    private ProductDetailAdapter colorAdapter, sizeAdapter;
    /**
     * selectedColor and selectedSize stay null until the user taps a card, and saveOrder writes
     * them only when set. deliveryDate and deliveryTime are assigned together in onTimeSet.
     * savedLocation is null unless both preference keys exist.
     */
    private String selectedColor, selectedSize, clientNumber, deliveryPlace,
            deliveryDate, deliveryTime, savedLocation;
    // The date picked in the date dialog, kept as deliveryDate only once a time is picked too.
    private String pickedDate;
    private TextView selectedColorText, selectedSizeText;
    /**
     * Set from the "produit" extra in onCreate; the image, option lists, validation and saveOrder
     * all read it afterwards, so loadProduct must run before them.
     */
    private Produit product;
    private FirebaseFirestore firestore;
    private FirebaseAuth auth;
    /**
     * Created empty in bindViews and filled once in setupOptions; each list backs its adapter, so
     * setupOptions must run after bindViews.
     */
    private List<String> colors, sizes;
    /**
     * Created and shown just before saveOrder, and dismissed in the write's success or failure callback.
     */
    private AlertDialog loadingDialog;
    // paymentMode : 1 = paiement à la livraison, 2 = paiement par tranche
    private int quantity = 1, paymentMode;
    /**
     * Trimmed texts of the three installment inputs, captured by the submit handler only in mode 2
     * and parsed again in saveOrder after that handler has proven they are integers.
     */
    private String firstInstallment, secondInstallment, thirdInstallment;

    /**
     * For each non-empty product list, copies it into the backing list and attaches an adapter
     * whose onBindViewHolder handles selection, laid out horizontally. The llay_detail section is
     * made visible only when at least one of the two lists has items.
     */
    private void setupOptions() {
        if (product.getCouleur() != null && !product.getCouleur().isEmpty()) {
            colors.addAll(product.getCouleur());
            colorAdapter = new ProductDetailAdapter(getApplicationContext(), colors) {
                @Override
                public void onBindViewHolder(ProductDetailViewHolder holder, int position) {
                    String color = colors.get(position);
                    // Color cards show the color itself through applyColorBackground; the label
                    // gets text only once that card is tapped.
                    applyColorBackground(holder.card, color);
                    holder.card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Runs when nothing is selected yet or a different color is tapped;
                            // tapping the current selection does nothing.
                            if (selectedColor == null || selectedColor != null && !selectedColor.equals(color)) {
                                selectedColor = color;
                                holder.label.setText(selectedColor);
                                holder.label.setTextColor(getResources().getColor(R.color.myWhite));
                                // White label text would vanish on the "Blanche" card's white
                                // background, so that one case uses grey.
                                if (color.equals("Blanche"))
                                    holder.label.setTextColor(getResources().getColor(R.color.grey));
                                // Clears the previously selected label and resets its text color,
                                // so only one color name is shown at a time.
                                if (selectedColorText != null) {
                                    selectedColorText.setText("");
                                    selectedColorText.setTextColor(getResources().getColor(R.color.myWhite));
                                }
                                // Keeps this label so the next selection can clear it.
                                selectedColorText = holder.label;
                            }
                        }
                    });
                }
            };
            colorRecycler.setHasFixedSize(false);
            colorRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.HORIZONTAL, false));
            colorRecycler.setAdapter(colorAdapter);
        }

        if (product.getTaille() != null && !product.getTaille().isEmpty()) {
            sizes.addAll(product.getTaille());
            sizeAdapter = new ProductDetailAdapter(getApplicationContext(), sizes) {
                @Override
                public void onBindViewHolder(ProductDetailViewHolder holder, int position) {
                    String size = sizes.get(position);
                    // Size labels always show their text; selection is shown by swapping the card
                    // background and the label color.
                    holder.label.setText(size);
                    holder.label.setTextColor(getResources().getColor(R.color.grey));
                    holder.card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedSize == null || selectedSize != null && !selectedSize.equals(size)) {
                                selectedSize = size;
                                holder.label.setTextColor(getResources().getColor(R.color.myWhite));
                                holder.card.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));
                                // selectedSizeCard is null only before the first selection; it is
                                // always assigned with selectedSizeText, so that label is set
                                // whenever this branch runs.
                                if (selectedSizeCard != null) {
                                    selectedSizeText.setTextColor(getResources().getColor(R.color.grey));
                                    selectedSizeCard.setCardBackgroundColor(getResources().getColor(R.color.myWhite));
                                }
                                selectedSizeCard = holder.card;
                                selectedSizeText = holder.label;
                            }
                        }
                    });
                }
            };
            sizeRecycler.setHasFixedSize(false);
            sizeRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.HORIZONTAL, false));
            sizeRecycler.setAdapter(sizeAdapter);
        }
        if ( (product.getCouleur() != null && !product.getCouleur().isEmpty() ) || (product.getTaille() != null && !product.getTaille().isEmpty() ) )
            findViewById(R.id.llay_detail).setVisibility(View.VISIBLE);

    }

    /**
     * Reads "geo" and "geoNom" from the private "online_data" preferences. Both must be present
     * for "geo" to become savedLocation; otherwise a placeholder prompt is shown and savedLocation
     * is null. onResume, which runs after onCreate, replaces locationText's text again, while
     * savedLocation is kept.
     */
    private void loadSavedLocation() {
        SharedPreferences prefs = getSharedPreferences("online_data", MODE_PRIVATE);
        String geo = prefs.getString("geo", null);
        String geoNom = prefs.getString("geoNom", null);
        if (geo == null || geoNom == null) {
            geo = "Envoyer la localisation du client";
            savedLocation = null;
        } else savedLocation = geo;
        locationText.setText(geo);
    }

    private void loadProduct() {
        product = (Produit) getIntent().getSerializableExtra("produit");
    }

    /**
     * Must be the first step in onCreate. Besides finding the views, it gets the Firebase Auth and
     * Firestore instances and creates the empty color and size lists used later.
     */
    private void bindViews() {
        placeInput = findViewById(R.id.et_lieuxLivraison);
        phoneInput = findViewById(R.id.et_phone);
        TextView productName = findViewById(R.id.tv_produit);
        quantityPlusButton = findViewById(R.id.iv_plus);
        quantityMinusButton = findViewById(R.id.iv_mois);
        quantityText = findViewById(R.id.tv_quantite);
        deliveryDateText = findViewById(R.id.tv_dateLivraison);
        submitCard = findViewById(R.id.cv_enregistrer);
        productImage = findViewById(R.id.iv_image);
        TextView productDescription = findViewById(R.id.tv_text1);
        TextView productPrice = findViewById(R.id.tv_text2);
        locationText = findViewById(R.id.tv_localisation);
        colorRecycler = (androidx.recyclerview.widget.RecyclerView) findViewById(R.id.recycler_couleur);
        sizeRecycler = (androidx.recyclerview.widget.RecyclerView) findViewById(R.id.recycler_taille);
        paymentModeText = findViewById(R.id.tv_mode);
        installment1Input = findViewById(R.id.et_tranche1);
        installment2Input = findViewById(R.id.et_tranche2);
        installment3Input = findViewById(R.id.et_tranche3);
        auth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.getInstance();
        colors = new ArrayList<>();
        sizes = new ArrayList<>();
    }

    /**
     * Sends the push notification before starting the write, so it goes out whether the write
     * succeeds or not. The map is then built and stored at country / "Commande" / "Collection" /
     * orderId, the same path the submit handler used to make orderId, so the "id" field matches
     * the document id.
     */
    private void saveOrder(String orderId) {
        AppUtils.sendPushToReceiver("admin@shop.example", "Commande", "Administrateur", orderId, Session.personnel.getPays() + ": Nouvelle commande", "Vous avez recu une nouvelle commande");
        Map<String, Object> orderData = new HashMap<>();
        orderData.put("id", orderId);
        orderData.put("image", product.getThumb());
        orderData.put("nom", product.getNom());
        orderData.put("prix", product.getPrix());
        orderData.put("quantite", quantity);
        orderData.put("client", Session.personnel.getNom());
        orderData.put("client_number", clientNumber);
        orderData.put("uid", auth.getCurrentUser().getUid());
        // These keys are written with explicit null values, so every new order document has them
        // before anything fills them in.
        orderData.put("commercial_number", null);
        orderData.put("commercial", null);
        orderData.put("commercial_id", null);
        orderData.put("payement_number", null);
        orderData.put("identifiant", null);
        orderData.put("identifiantName", null);
        orderData.put("date", deliveryDate);
        orderData.put("heure", deliveryTime);
        orderData.put("lieux", deliveryPlace);
        orderData.put("parent", null);

        if (selectedSize != null)
            orderData.put("taille", selectedSize);

        if (selectedColor != null)
            orderData.put("couleur", selectedColor);

        // With an affiliate code in the session, the affiliate fields are stored and the
        // affiliated commission is used; otherwise only the plain product commission is written.
        if (Session.personnel.getAffilieurCode() != null) {
            orderData.put("affiliation", true);
            orderData.put("affilieurCode", Session.personnel.getAffilieurCode());
            orderData.put("affilieurUid", Session.personnel.getAffilieurUid());
            orderData.put("affilieur", Session.personnel.getAffilieur());
            orderData.put("commission", product.getCommissionAffilier());
        }else orderData.put("commission", product.getCommission()); //sinon prendre la commission simple

        // Coordinates are stored only when a location was picked on the map screen and put in
        // Session.localisation.
        if (Session.localisation != null) {
            orderData.put("user_latitude", Session.localisation.getLatitude());
            orderData.put("user_longitude", Session.localisation.getLongitude());
        }
        if (savedLocation != null)
            orderData.put("localisation", savedLocation);
        // Installments are written as integers only in mode 2. The submit handler has already
        // parsed them and checked that their sum equals price times quantity.
        if (paymentMode == 2) {
            orderData.put("tranche1", Integer.parseInt(firstInstallment));
            orderData.put("tranche2", Integer.parseInt(secondInstallment));
            orderData.put("tranche3", Integer.parseInt(thirdInstallment));
        }
        // The timestamp is filled in by the server when the write is applied, not taken from the
        // device clock.
        orderData.put("timestamp", FieldValue.serverTimestamp());
        firestore.collection(Session.personnel.getPays())
                .document("Commande").collection("Collection").document(orderId).set(orderData)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // On success the loading dialog is closed, the product detail screen is
                        // finished if it is still alive, and the shared location is cleared so the
                        // next order starts without it. Then this screen closes.
                        loadingDialog.dismiss();
                        if (MainProduitDetail.instance != null) MainProduitDetail.instance.finish();
                        if (Session.localisation != null) Session.localisation = null;
                        finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // On failure the screen stays open with its inputs kept; a new submit
                        // makes a fresh document id.
                        loadingDialog.dismiss();
                        Toast.makeText(MainProduitCommandeClient.this, "Erreur: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Matches the color name exactly and case-sensitively against a fixed set of names. Any other
     * name leaves the card's default background and falls through with no error.
     */
    private void applyColorBackground(CardView card, String colorName) {
        switch (colorName) {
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

    private void loadProductImage() {
        // Glide loads the product thumbnail asynchronously into the image view, tied to the
        // application context.
        Glide.with(getApplicationContext()).load(product.getThumb()).into(productImage);
    }

    private void setListeners() {
        findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        quantityMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre-decrements and then shows the value, only while above 1; for example 3
                // becomes 2, and at 1 a press does nothing.
                if (quantity > 1) quantityText.setText(--quantity + "");
            }
        });

        quantityPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre-increments, so the text shows the new value; there is no upper bound.
                quantityText.setText((++quantity) + "");
            }
        });

        deliveryDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        submitCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are read on every press, untrimmed, so a field holding only spaces
                // passes the emptiness checks below.
                deliveryPlace = placeInput.getText().toString();
                clientNumber = phoneInput.getText().toString();
                if (quantity != 0) {
                    // Checks run in order: date and time, phone, place, color, size, then payment
                    // mode. Each failure shows a message and stops before the loading dialog
                    // appears.
                    if (deliveryDate == null || deliveryTime == null) {
                        Helpers.messages.showMessage(MainProduitCommandeClient.this, v, "Veuillez selectionner la date de livraison...");
                        return;
                    }

                    if (TextUtils.isEmpty(clientNumber)) {
                        Helpers.messages.showMessage(MainProduitCommandeClient.this, v, "Veuillez taper votre numéro du client...");
                        return;
                    }

                    if (TextUtils.isEmpty(deliveryPlace)) {
                        Helpers.messages.showMessage(MainProduitCommandeClient.this, v, "Veuillez taper le lieux de livraison");
                        return;
                    }


                    // A color is required only when the product offers colors, and the same holds
                    // for sizes below.
                    if (product.getCouleur() != null && !product.getCouleur().isEmpty() && selectedColor == null) {
                        Toast.makeText(MainProduitCommandeClient.this, "Veuillez selectionner une couleur...", Toast.LENGTH_SHORT).show();
                    } else {
                        if (product.getTaille() != null && !product.getTaille().isEmpty() && selectedSize == null) {
                            Toast.makeText(MainProduitCommandeClient.this, "Veuillez selectionner une taille ou numéro...", Toast.LENGTH_SHORT).show();
                        } else {
                            // Cash on delivery needs no more input and goes straight to saving.
                            if (paymentMode == 1) {
                                //Paiement à la livraison
                            } else if (paymentMode == 2) {
                                firstInstallment = installment1Input.getText().toString().trim();
                                secondInstallment = installment2Input.getText().toString().trim();
                                thirdInstallment = installment3Input.getText().toString().trim();
                                if (TextUtils.isEmpty(firstInstallment)) {
                                    Toast.makeText(getApplicationContext(), "Veuillez renseigner la première tranche...", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                if (TextUtils.isEmpty(secondInstallment)) {
                                    Toast.makeText(getApplicationContext(), "Veuillez renseigner la deuxieme tranche...", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                if (TextUtils.isEmpty(thirdInstallment)) {
                                    Helpers.messages.showMessage(MainProduitCommandeClient.this, v, "Veuillez renseigner la troixième tranche...");
                                    return;
                                }
                                // Parsing all three in one try block means any non-integer amount,
                                // such as "12.5", ends with a single error message.
                                Integer t1, t2, t3;
                                try {
                                    t1 = Integer.parseInt(firstInstallment);
                                    t2 = Integer.parseInt(secondInstallment);
                                    t3 = Integer.parseInt(thirdInstallment);
                                } catch (NumberFormatException e) {
                                    Toast.makeText(getApplicationContext(), "Veuillez renseigner des montants de tranche valides...", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // Example: price 10000 and quantity 2 give 20000, so installments
                                // 5000, 5000 and 10000 pass; with quantity 3 the expected total is
                                // 30000 and the mismatch dialog shows both formatted amounts.
                                int total = t1 + t2 + t3;
                                if (total != product.getPrix() * quantity) {
                                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainProduitCommandeClient.this);
                                    builder.setTitle("Erreur");
                                    builder.setMessage("La somme total de vos tranches (" + Helpers.tools.formatPrice(total) +
                                            ") n'est pas égale au prix total du produit qui est: " + Helpers.tools.formatPrice(product.getPrix() * quantity));
                                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                                    builder.show();
                                    return;
                                }
                            } else {
                                Helpers.messages.showMessage(MainProduitCommandeClient.this, v, "Selectionner le mode de paiement...");
                                return;
                            }
                            // Shown before the write. saveOrder dismisses it when the write ends.
                            loadingDialog = Helpers.messages.createProgressDialog(MainProduitCommandeClient.this, "Envoi en cours...");
                            loadingDialog.show();
                            // document() makes a new random id on the client without writing
                            // anything; saveOrder then writes to that same reference path.
                            final String orderId = firestore.collection(Session.personnel.getPays()).document("Commande").collection("Collection").document().getId();
                            saveOrder(orderId);
                        }
                    }
                } else
                    Toast.makeText(getApplicationContext(), "La quantite dois ètre supérieur à 0...", Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.cv_localisation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the map screen; when the user returns, onResume reads Session.localisation
                // to refresh the location text.
                startActivity(new Intent(getApplicationContext(), MainMapLocalisation.class));
            }
        });

        findViewById(R.id.cv_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentModeDialog();
            }
        });
    }

    /**
     * Shows the installment inputs only in mode 2 and hides them in mode 1; for mode 0 nothing
     * changes.
     */
    private void updatePaymentView() {
        if (paymentMode == 1) {
            paymentModeText.setText("Paiement à la livraison");
            findViewById(R.id.llay_tranche).setVisibility(View.GONE);
        } else if (paymentMode == 2) {
            paymentModeText.setText("Paiement par tranche");
            findViewById(R.id.llay_tranche).setVisibility(View.VISIBLE);
        }
    }

    private void showDatePicker() {
        // Opens on today's date; the chosen date is delivered to onDateSet through this activity's
        // listener.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, this,
                Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * The two cards in the custom layout each close the dialog, set the mode and refresh the
     * payment section. Tapping outside the dialog does not close it.
     */
    private void showPaymentModeDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainProduitCommandeClient.this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_payment_mode, null);
        builder.setView(dialogView);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialogView.findViewById(R.id.cv_mode1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                paymentMode = 1;
                updatePaymentView();
            }
        });
        dialogView.findViewById(R.id.cv_mode2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                paymentMode = 2;
                updatePaymentView();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showTimePicker() {
        // Opens at 12:00 in 24-hour mode. Date and time are committed only here, so cancelling
        // this dialog keeps the earlier deliveryDate and deliveryTime, although pickedDate has
        // already changed.
        TimePickerDialog timePickerDialog = new TimePickerDialog(MainProduitCommandeClient.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                // Hour and minute are joined with no zero padding; 9:05 becomes "9H5".
                String heure = i + "H" + i1;
                deliveryTime = heure;
                // pickedDate was set in onDateSet just before this dialog opened.
                deliveryDate = pickedDate;
                deliveryDateText.setText(Helpers.dates.formatDate(deliveryDate) + " à " + heure);
            }
        }, 12, 00, true);
        timePickerDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Reloads the saved location when request code 21 returns RESULT_OK.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 21 && resultCode == RESULT_OK)
            loadSavedLocation();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order of steps matters: views, Firebase handles and lists come first, then the
        // product, and then the image and option lists that read it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_produit_commande_client);
        AppUtils.tintStatusBar(MainProduitCommandeClient.this, getWindow(), R.color.custumGreyDark);
        bindViews();
        loadSavedLocation();
        AppUtils.loadPersonnelFromPrefs(MainProduitCommandeClient.this);
        loadProduct();
        loadProductImage();
        setListeners();
        setupOptions();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
        String mois = "";
        if (i1 == 0) mois = "Janvier";
        else if (i1 == 1) mois = "Février";
        else if (i1 == 2) mois = "Mars";
        else if (i1 == 3) mois = "Avril";
        else if (i1 == 4) mois = "Mai";
        else if (i1 == 5) mois = "Juin";
        else if (i1 == 6) mois = "Juillet";
        else if (i1 == 7) mois = "Août";
        else if (i1 == 8) mois = "Septembre";
        else if (i1 == 9) mois = "Octobre";
        else if (i1 == 10) mois = "Novembre";
        else if (i1 == 11) mois = "Decembre";

        // The month is shifted to 1-based and nothing is zero-padded; month index 0 and day 5 give
        // "<year>-1-5". This value becomes deliveryDate only when a time is set.
        pickedDate = i + "-" + (i1 + 1) + "-" + i2;
        String laDate = i2 + " " + mois + " " + i;

        // The time picker opens right after a date is chosen, so the two choices form one step.
        showTimePicker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Session.localisation != null) {
            String lat = Session.localisation.getLatitude() + "";
            String longi = Session.localisation.getLongitude() + "";
            locationText.setText(Session.localisation.getLatitude() + " : " + Session.localisation.getLongitude());
        } else {
            locationText.setText("Localiser votre lieux de livraison");
        }
    }
}
