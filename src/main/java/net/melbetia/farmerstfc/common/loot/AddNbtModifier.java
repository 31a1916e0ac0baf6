/*
 * Adds fixed NBT to matching loot drops. The modifier stores one target item and one template tag,
 * both read by CODEC from the "conditions", "target" and "nbt" keys. Once the base class's
 * conditions pass, doApply changes only the stacks of the target item. codec() hands CODEC back to
 * Forge.
 */
package net.melbetia.farmerstfc.common.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

import org.jetbrains.annotations.NotNull;

public class AddNbtModifier extends LootModifier {
    private final Item targetItem;
    /**
     * Template shared by every matching stack, so it is never handed out directly.
     */
    private final CompoundTag nbt;

    protected AddNbtModifier(LootItemCondition[] conditionsIn, Item targetItem, CompoundTag nbt) {
        super(conditionsIn);
        this.targetItem = targetItem;
        this.nbt = nbt;
    }

    public static final Codec<AddNbtModifier> CODEC = RecordCodecBuilder.create((inst) -> {
        return inst.group(LOOT_CONDITIONS_CODEC.fieldOf("conditions").forGetter((m) -> {
            return m.conditions;
        }), BuiltInRegistries.f_257033_.m_194605_().fieldOf("target").forGetter((m) -> {
            return m.targetItem;
        }), CompoundTag.f_128325_.fieldOf("nbt").forGetter((m) -> {
            return m.nbt;
        })).apply(inst, AddNbtModifier::new);
    });

    @Override
    protected @NotNull ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, @NotNull LootContext context) {
        ObjectListIterator<ItemStack> iterator = generatedLoot.iterator();

        while(iterator.hasNext()) {
            ItemStack loot = iterator.next();
            // 判断掉落物是不是目标物品
            if (loot.m_41720_() == targetItem) {
                // 添加NBT：无NBT时写入副本，否则合并
                if (loot.m_41783_() == null) {
                    // A copy keeps stacks from sharing one tag object with the template.
                    loot.m_41751_(nbt.m_6426_());
                } else {
                    // The stack's own tag is changed in place.
                    loot.m_41783_().m_128391_(nbt);
                }
            }
        }
        // The same list is returned, with no stacks added or removed.
        return generatedLoot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
