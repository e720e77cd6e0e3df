// Stand-in for the cloud function mail_new that the order screen calls. The real one mails the
// order; this one writes the same order text, keeps it as an Order object with the parameters
// sent, and answers the text.
Parse.Cloud.define('mail_new', async (request) => {
  const params = request.params;
  const lines = [
    `Имя: ${params.name}`,
    `Телефон: ${params.telephone}`,
    `Адрес: ${params.city}, ${params.street}, дом ${params.housenumber}, кв. ${params.flat}`,
    `Персон: ${params.personsCount}`,
    `Комментарий: ${params.comment}`,
  ];
  let sum = 0;
  for (const goods of params.goods || []) {
    const item = await new Parse.Query('Item').get(goods.id, { useMasterKey: true }).catch(() => {
      throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, `No Item ${goods.id}`);
    });
    const toppings = [];
    for (const id of goods.modificator || []) {
      toppings.push(await new Parse.Query('Topping').get(id, { useMasterKey: true }));
    }
    const price = toppings.reduce((total, t) => total + parseInt(t.get('price'), 10), parseInt(item.get('price'), 10));
    sum += price * goods.count;
    const names = toppings.map((t) => t.get('title')).join(', ');
    lines.push(`${item.get('name')} x ${goods.count} по ${price}` + (names ? ` (${names})` : ''));
  }
  lines.push(`Сумма: ${sum}`);
  const text = lines.join('\n');
  await new Parse.Object('Order').save({ ...params, text }, { useMasterKey: true });
  return text;
});
