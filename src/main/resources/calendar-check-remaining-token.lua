-- Returns the tokens left in the current calendar periods: the least of (capacity - taken) over the units.
-- KEYS[i]: the tokens taken in the current period of unit i. ARGV[i]: the capacity of unit i.
local remaining
for i, key in ipairs(KEYS) do
    local left = tonumber(ARGV[i]) - tonumber(redis.call('GET', key) or 0)
    if remaining == nil or left < remaining then
        remaining = left
    end
end
return remaining
